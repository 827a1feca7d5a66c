package esa.co.za.esa;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.EventCreateModel;
import esa.co.za.models.EventGroupFriendModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The event form of EditEventActivity, started empty and saved as a new event, with the
 * colleagues to invite listed below it.
 */
public class CreateEventActivity extends EditEventActivity {
    /** The colleagues who may be invited; their checkboxes set invited. */
    ArrayList<EventGroupFriendModel> colleagues = new ArrayList<>();

    @Override
    protected void loadEvent(Runnable load) {
        // There is no existing event to load; the colleagues are loaded instead.
        findViewById(R.id.invitees).setVisibility(View.VISIBLE);
        final RecyclerView friendsList = findViewById(R.id.friendsList);
        friendsList.setLayoutManager(new LinearLayoutManager(this));
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CreateEventActivity.this);
                    long me = pref.getLong("employeeID", -1);
                    HttpURLConnection con = (HttpURLConnection) new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/firends/%d", me)).openConnection();
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((me + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    final ArrayList<EventGroupFriendModel> result = new Gson().fromJson(in, new TypeToken<ArrayList<EventGroupFriendModel>>() {
                    }.getType());
                    in.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            colleagues = result;
                            friendsList.setAdapter(new GroupEventFollowersAdapter(result));
                        }
                    });
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(friendsList, CreateEventActivity.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected String savePath() {
        return "api/events/create";
    }

    @Override
    protected Object saveModel(long employeeID, String title, String description, Date dateFrom, Date dateTill, String address, byte[] image) {
        ArrayList<Long> invited = new ArrayList<>();
        for (EventGroupFriendModel colleague : colleagues) {
            if (colleague.invited) {
                invited.add(colleague.employeeID);
            }
        }
        return new EventCreateModel(employeeID, title, description, dateFrom, dateTill, address, null, null, null, invited, image);
    }
}
