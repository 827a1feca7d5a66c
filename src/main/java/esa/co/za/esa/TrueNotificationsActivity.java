/*
 * Shows the notifications screen. It sets the toolbar as the action bar with an up arrow and
 * titles it "Notifications". It then fills a vertical list using a NotificationsAdapter built from
 * the application object.
 */
package esa.co.za.esa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class TrueNotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_true_notifications);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Notifications");

        RecyclerView recyclerView = findViewById(R.id.notificationList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The cast requires the manifest's application class to be ESAApplication, or it throws
        // ClassCastException.
        NotificationsAdapter adapter = new NotificationsAdapter((ESAApplication)getApplication());
        recyclerView.setAdapter(adapter);
    }
}
