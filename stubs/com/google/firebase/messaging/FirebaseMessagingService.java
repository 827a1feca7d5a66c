// Stand-in for the Firebase messaging library, which needs Google Play services and Google's
// servers: the service that receives pushes. Whoever delivers a push (a test, for example) calls
// onMessageReceived on the running service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    // Called once for each push delivered to this app. Does nothing unless overridden.
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
