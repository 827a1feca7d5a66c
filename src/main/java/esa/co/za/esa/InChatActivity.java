/*
 * Runs a one-to-one chat with the employee given in the intent. onCreate starts a SignalR
 * connection to "ChatHub", authenticated with the signed-in employee's ID and the app key. It also
 * loads past messages over HTTP on a background thread and shows them in a ChatsAdapter scrolled
 * to the newest. Sending adds the message to the list at once and invokes "SendChatMessage" on the
 * hub, removing the message again if the call fails. The connection is stopped in onDestroy, and
 * leaving by back or up sets RESULT_OK.
 */
package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.ChatModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

public class InChatActivity extends AppCompatActivity {

    /**
     * Has no adapter until the history request succeeds; the send handler depends on that adapter.
     */
    RecyclerView chatsList;
    /**
     * Used in the history URL, in each new ChatModel and as the hub argument; 3 is the fallback
     * when the intent has no "employeeFriendID" extra.
     */
    long employeeFriendID = 3;
    HubConnection con;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Intent intent = getIntent();

        setTitle(intent.getStringExtra("name"));

        employeeFriendID = intent.getLongExtra("employeeFriendID", 3);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Registers the Android platform component with the SignalR client before any connection
        // is built.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        String url = getString(R.string.api_url);

        con = new HubConnection(url);
        // prepareRequest runs for requests made by the connection and reads the employee ID from
        // preferences each time. If US-ASCII were unsupported, the exception is only printed and
        // the request goes out without the header.
        con.setCredentials(new Credentials() {
            @Override
            public void prepareRequest(Request request) {
                try {
                    request.addHeader("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes("US-ASCII"), Base64.NO_WRAP));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        final HubProxy hub = con.createHubProxy("ChatHub");
        hub.subscribe(this);
        // start returns straight away; the future is awaited on a background thread below so the
        // UI thread never blocks on connecting.
        final SignalRFuture<Void> future = con.start();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // runOnUiThread from a background thread posts to the UI queue, which
                            // runs after onCreate returns, so chatsList is already assigned when
                            // this runs.
                            SnackbarHelper.CreateWarning_Connection(chatsList, InChatActivity.this);
                        }
                    });
                }
            }
        });

        chatsList = findViewById(R.id.in_chat_list);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        chatsList.setLayoutManager(manager);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // For example, signed-in employee 7 chatting with 3 requests api_url +
                    // "api/chats/get/7/3".
                    URL source = new URL(getString(R.string.api_url)
                            + String.format(
                            Locale.ENGLISH,
                            "api/chats/get/%d/%d", pref.getLong("employeeID", -1), employeeFriendID));

                    HttpURLConnection connection = (HttpURLConnection) source.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    int response = connection.getResponseCode();

                    // Any 4xx or 5xx stops here with no adapter set; only a 401 clears the stored
                    // "remember" flag and sends the user to LoginActivity after the dialog.
                    if(response >= 400) {
                        // no data
                        if(response == 401) {

                            // This local pref shadows the outer one and reads the default
                            // preferences through the application context.
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);

                            SharedPreferences.Editor edit = pref.edit();
                            edit.putBoolean("remember", false);
                            edit.apply();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    AlertDialog dialog = new AlertDialog.Builder(InChatActivity.this)
                                            .setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK", null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    startActivity(intent);
                                                }
                                            })
                                            .create();
                                    dialog.show();
                                }
                            });
                        }

                        return;
                    }

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream())
                    );

                    Type listType = new TypeToken<ArrayList<ChatModel>>() {
                    }.getType();

                    final ArrayList<ChatModel> output = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, listType);

                    reader.close();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatsList.setAdapter(new ChatsAdapter(pref.getLong("employeeID", -1), output));
                            // Posting the scroll defers it until the RecyclerView has handled the
                            // newly set adapter, so the view opens on the last message.
                            chatsList.post(new Runnable() {
                                @Override
                                public void run() {
                                    chatsList.scrollToPosition(chatsList.getAdapter().getItemCount() - 1);
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    SnackbarHelper.CreateWarning_Connection(chatsList, InChatActivity.this);
                }

            }
        });

        final EditText txtMessage = findViewById(R.id.editText);

        final ImageView btnSend = findViewById(R.id.imageView17);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // The button is disabled before anything else, so repeated taps cannot send the
                // same text twice while a send is pending.
                btnSend.setEnabled(false);

                try {

                    String message = txtMessage.getText().toString();

                    if (!message.isEmpty()) {

                        // If the history never loaded there is no adapter, and the exception
                        // raised here goes to the outer catch, which re-enables the button.
                        final ChatsAdapter adapter = (ChatsAdapter) chatsList.getAdapter();
                        // The message is stamped with the device's current time and shown before
                        // the server confirms it.
                        final ChatModel chat = new ChatModel(pref.getLong("employeeID", -1), employeeFriendID, message, new Date(System.currentTimeMillis()));
                        adapter.model.add(chat);
                        // The new item is at the last index, so both the insert notice and the
                        // scroll target getItemCount() - 1.
                        adapter.notifyItemInserted(adapter.getItemCount() - 1);
                        chatsList.smoothScrollToPosition(adapter.getItemCount() - 1);

                        final SignalRFuture<Void> sent = hub.invoke("SendChatMessage", employeeFriendID, message);
                        // The box keeps the message until it is sent, so nothing more is typed into it meanwhile.
                        txtMessage.setEnabled(false);

                        // Waits for the hub call on a background thread; the box and button stay
                        // disabled until it completes either way.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sent.get();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On success the box is cleared and the keyboard
                                            // hidden, then both controls are enabled again.
                                            txtMessage.setText("");
                                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                                    INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
                                            txtMessage.setEnabled(true);
                                            btnSend.setEnabled(true);
                                        }
                                    });
                                } catch (InterruptedException | ExecutionException e) {
                                    // Not sent: the message leaves the list and stays in the box.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The entry is found again by indexOf rather than by
                                            // the index it was inserted at.
                                            int position = adapter.model.indexOf(chat);
                                            adapter.model.remove(position);
                                            adapter.notifyItemRemoved(position);
                                            SnackbarHelper.CreateWarning_Connection(chatsList, InChatActivity.this);
                                            txtMessage.setEnabled(true);
                                            btnSend.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // An empty box sends nothing and only re-enables the button.
                        btnSend.setEnabled(true);
                    }
                } catch (Exception e) {
                    // Any other exception while preparing the send re-enables the button and
                    // leaves the typed text in place.
                    btnSend.setEnabled(true);
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Stops the hub connection started in onCreate before the activity is torn down.
        con.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Only sets RESULT_OK with an empty intent; the navigation itself is left to the
            // superclass.
            this.setResult(RESULT_OK, new Intent());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives RESULT_OK
        // when leaving by back as well.
        this.setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }
}
