/*
 * Turns the inherited group-creation form into an editor for an existing group. On creation it
 * fetches the group on a background thread, authenticating with the stored employee ID and a fixed
 * key. It then fills the title and description fields on the UI thread and keeps the fetched
 * model. The savePath and saveModel overrides send saving to the edit endpoint with a body that
 * carries the group ID and the fetched group's business flag. A 401 answer clears the remember
 * flag and sends the user to the login screen after a dialog.
 */
package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.EditText;

import com.google.gson.GsonBuilder;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.GroupEditModel;
import esa.co.za.models.GroupModels;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The create-group form, prefilled from the group given by the "groupID" extra and saved to the
 * edit endpoint. A logo or cover the user does not pick is sent as null, so it stays unchanged.
 */
public class EditGroupActivity extends CreateGroupActivity {

    /**
     * Read from the "groupID" extra; it is -1 when the extra is absent, and the fetch URL then
     * carries -1.
     */
    long groupID;
    /**
     * Set only on the UI thread after a successful fetch, and stays null until then; saveModel
     * reads its isBusiness flag.
     */
    GroupModels group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This class never sets a content view itself, so the field lookups below depend on the
        // layout the parent sets up here.
        super.onCreate(savedInstanceState);
        setTitle("Edit Group");

        groupID = getIntent().getLongExtra("groupID", -1);

        final EditText edtTitle = findViewById(R.id.editText4);
        final EditText edtDescription = findViewById(R.id.editText5);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EditGroupActivity.this);

                    // Path is employee ID then group ID. It is formatted with the English locale
                    // so the digits stay ASCII; employee 12 and group 7 give api/groups/get/12/7.
                    HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/groups/get/%d/%d", pref.getLong("employeeID", -1), groupID)).openConnection();
                    conn.setRequestMethod("GET");

                    // Basic auth value: the employee ID and the auth_key string joined by a colon,
                    // Base64-encoded without line breaks. For ID 12 it encodes "12:" followed by
                    // the key.
                    String authString = String.valueOf(pref.getLong("employeeID", -1)) + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                    conn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(authString.getBytes(), Base64.NO_WRAP)));

                    // An unauthorised answer ends the stored session. Remember is switched off,
                    // nothing is read from the body, and the fields stay empty.
                    if (conn.getResponseCode() == 401) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                        editor.putBoolean("remember", false);
                        editor.apply();

                        EditGroupActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(EditGroupActivity.this);
                                builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                        // The login screen opens in a cleared task and leaves no
                                        // history entry.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            }
                        });
                        return;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Dates are parsed as year-month-day, a literal T, then hours, minutes and
                    // seconds, with no zone.
                    final GroupModels output = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, GroupModels.class);
                    reader.close();

                    // The group field and the views are only touched on the UI thread.
                    EditGroupActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            group = output;
                            edtTitle.setText(output.title);
                            edtDescription.setText(output.description);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, whether from the network or from parsing, ends in the same
                    // connection warning and leaves group unset.
                    EditGroupActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(findViewById(R.id.root), EditGroupActivity.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected String savePath() {
        // Relative to the api_url string, like the fetch URL.
        return "api/group/edit";
    }

    @Override
    protected Object saveModel(long employeeID, String title, String description, byte[] logo, byte[] cover, ArrayList<Long> invited) {
        // The business flag comes from the fetched group because the form has no control for it;
        // the other values come from the parent.
        return new GroupEditModel(groupID, employeeID, title, description, group.isBusiness, logo, cover, invited);
    }
}
