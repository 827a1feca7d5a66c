// Stand-in for Firebase instance id, which needs Google Play services and Google's servers: the
// device token that the backend uses to address pushes to this install. It is generated once and
// kept in a private preferences file, so it stays the same until the app's data is cleared.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.token";
    private static final String KEY = "token";
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    // The token of this install, or null while no application is running to keep it.
    public synchronized String getToken() {
        Context context = currentApplication();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, token).commit();
        }
        return token;
    }

    // Callers pass no context, so the running application is asked of the framework.
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
