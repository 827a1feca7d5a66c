package esa.co.za.esa;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Data;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EssCountTest {

    @Test
    public void startStoresTheNewEssCountOfTheSignedInEmployeeAndNothingForAnUnknownOne() throws Exception {
        StandInServer server = Backend.server();
        ESAApplication app = (ESAApplication) RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        pref.edit().putLong("employeeID", Backend.account(server, "10002", "secret1")).commit();

        int count = 0;
        synchronized (server.data) {
            for (Data.EssCategory category : server.data.essCategories) {
                count += category.NewCount;
            }
        }
        app.onCreate();
        Backend.settle();
        assertEquals(count, pref.getInt("newCount", -1));

        synchronized (server.data) {
            server.data.essCategories.get(0).NewCount += 4;
        }
        app.onCreate();
        Backend.settle();
        assertEquals(count + 4, pref.getInt("newCount", -1));

        pref.edit().remove("newCount").putLong("employeeID", 9999).commit();
        app.onCreate();
        Backend.settle();
        assertFalse(pref.contains("newCount"));
    }
}
