/*
 * Sets up process-wide state when the app starts: a static myContext for reaching resources
 * without an activity, a greenDAO session over the notes-db SQLite database, and Fresco with
 * downsampling. It then fetches a count from the newcount endpoint on a background thread for the
 * stored employeeID and stores it under newCount in the default shared preferences. Any failure
 * leaves the stored value unchanged.
 */
package esa.co.za.esa;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import esa.co.za.greendao.DaoMaster;
import esa.co.za.greendao.DaoSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ESAApplication extends Application {
    DaoMaster.DevOpenHelper helper;
    SQLiteDatabase db;
    DaoMaster daoMaster;
    /**
     * Public, unlike the other database fields, so that the session can be reached through the
     * Application instance.
     */
    public DaoSession daoSession;

    /**
     * The application context lives as long as the process, so holding it statically does not keep
     * an activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context myContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first because the background task below reads auth_key through it.
        myContext = getApplicationContext();

        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version rises.
        helper = new DaoMaster.DevOpenHelper(this,"notes-db",null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();

        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build();
        Fresco.initialize(this,config);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ESAApplication.this);

                    URL url = new URL(ESAApplication.this.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/ess/newcount/%d", pref.getLong("employeeID", -1)));
                    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    // Same "employeeID:auth_key" Basic credentials as the other requests, with -1
                    // used when no ID is stored.
                    String authString = String.valueOf(pref.getLong("employeeID", -1)) + ":" + ESAApplication.myContext.getString(R.string.auth_key);

                    byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
                    String authStringEnc = new String(authEncBytes);

                    connection.setRequestProperty("Authorization", "Basic " + authStringEnc);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    Gson resultGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                    // A null result, such as from an empty body, fails on unboxing in putInt and
                    // is swallowed, so newCount keeps its old value.
                    Integer result = resultGson.fromJson(reader, Integer.class);
                    reader.close();

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("newCount", result);
                    editor.apply();
                }
                catch (Exception e){}
            }
        });
    }
}
