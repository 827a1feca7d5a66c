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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.CommentCreateModel;
import esa.co.za.models.CommentModel;
import esa.co.za.models.CommentOutputContainerModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the comments of a post, or with a parentCommentID the replies to that comment under it,
 * and lets the user add one. Once the user commented, the result is RESULT_OK with didComment
 * and postID, which BusinessFeeedFragment reads for request CommentAdapter.COMMENT_RESULT.
 */
public class CommentActivity extends AppCompatActivity {

    RecyclerView commentList;
    long postID;
    Long parentCommentID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        postID = getIntent().getLongExtra("postID", -1);
        // CommentAdapter sends it as a long or as a Long that may be null; a feed card sends none.
        parentCommentID = (Long) getIntent().getSerializableExtra("parentCommentID");

        setTitle(parentCommentID == null ? "Comments" : "Replies");

        commentList = findViewById(R.id.comment_list);
        commentList.setLayoutManager(new LinearLayoutManager(this));

        final EditText txtComment = findViewById(R.id.txtComment);
        final Button btnSend = findViewById(R.id.btnSendComment);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String text = txtComment.getText().toString();

                if (text.trim().isEmpty()) {
                    return;
                }

                btnSend.setEnabled(false);

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CommentActivity.this);
                            long employeeID = pref.getLong("employeeID", -1);

                            URL url = new URL(getString(R.string.api_url) + "api/comment/create");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestProperty("Expect", "100-continue");
                            String key = employeeID + ":" + getString(R.string.auth_key);
                            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP));

                            String jsonData = new Gson().toJson(new CommentCreateModel(employeeID, postID, parentCommentID, text));
                            OutputStream os = connection.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(jsonData);
                            writer.flush();
                            writer.close();
                            os.close();

                            if (connection.getResponseCode() == 401) {
                                showAuthorisationError();
                                return;
                            }

                            // The answer is the new comment's id.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            new Gson().fromJson(reader, Long.class);
                            reader.close();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txtComment.setText("");
                                    btnSend.setEnabled(true);
                                    setCommentedResult();
                                    loadComments();
                                }
                            });
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnSend.setEnabled(true);
                                    SnackbarHelper.CreateWarning_Connection(commentList, CommentActivity.this);
                                }
                            });
                        }
                    }
                });
            }
        });

        loadComments();
    }

    /** Loads the post's comments, or the parent comment (as header) and its replies. */
    void loadComments() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CommentActivity.this);
                    long employeeID = pref.getLong("employeeID", -1);

                    String path = parentCommentID == null
                            ? String.format(Locale.ENGLISH, "api/comment/get/%d/%d", employeeID, postID)
                            : String.format(Locale.ENGLISH, "api/comment/get/%d/%d/%d", employeeID, postID, parentCommentID);

                    URL url = new URL(getString(R.string.api_url) + path);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    String key = employeeID + ":" + getString(R.string.auth_key);
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP));

                    int response = connection.getResponseCode();

                    if (response >= 400) {
                        if (response == 401) {
                            showAuthorisationError();
                        }
                        return;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    CommentOutputContainerModel output = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, CommentOutputContainerModel.class);
                    reader.close();

                    final ArrayList<CommentModel.CommentOutputModel> comments = new ArrayList<CommentModel.CommentOutputModel>();
                    if (output.parent != null) {
                        output.parent.isHeader = true;
                        comments.add(output.parent);
                    }
                    // Each comment's first reply, which the server sends with it, stands right under it.
                    for (CommentModel.CommentOutputModel comment : output.comments) {
                        comments.add(comment);
                        if (comment.firstChild != null) {
                            comments.add(comment.firstChild);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            commentList.setAdapter(new CommentAdapter(comments, commentList));
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(commentList, CommentActivity.this);
                        }
                    });
                }
            }
        });
    }

    void setCommentedResult() {
        Intent data = new Intent();
        data.putExtra("didComment", true);
        data.putExtra("postID", postID);
        setResult(RESULT_OK, data);
    }

    /** The 401 handling: remember=false, then the login screen once the dialog is dismissed. */
    void showAuthorisationError() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
        edit.putBoolean("remember", false);
        edit.apply();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(CommentActivity.this)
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
                        .show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reply thread opened from a row here: pass its comment on and show the new counts.
        if (requestCode == CommentAdapter.COMMENT_RESULT && resultCode == RESULT_OK
                && data != null && data.getBooleanExtra("didComment", false)) {
            setCommentedResult();
            loadComments();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
