package esa.co.za.esa;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Data;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EssCountTest {

    @Test
    public void startStoresTheNewEssCountOfTheSignedInEmployeeThatHomeShowsAndNothingForAnUnknownOne() throws Exception {
        StandInServer server = Backend.server();
        ESAApplication app = (ESAApplication) RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        Backend.settle(); // the start's own count request, sent before anyone signed in
        Backend.signedIn(server, "10002");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        assertEquals("ESS", ess(home));

        // The expected count is the sum of NewCount over every category, so counts 2 and 3 would
        // give "ESS (5)".
        int count = 0;
        synchronized (server.data) {
            for (Data.EssCategory category : server.data.essCategories) {
                count += category.NewCount;
            }
        }
        app.onCreate();
        Backend.settle();
        assertEquals(count, pref.getInt("newCount", -1));
        assertEquals("ESS (" + count + ")", ess(home));

        synchronized (server.data) {
            // Raising one category by 4 must raise the stored total by 4, which shows the value is
            // fetched again.
            server.data.essCategories.get(0).NewCount += 4;
        }
        app.onCreate();
        Backend.settle();
        assertEquals(count + 4, pref.getInt("newCount", -1));

        // Removing newCount first means the final check proves an unknown employee stores nothing.
        pref.edit().remove("newCount").putLong("employeeID", 9999).commit();
        app.onCreate();
        Backend.settle();
        assertFalse(pref.contains("newCount"));
    }

    private static String ess(HomeActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_ess).getTitle().toString();
    }
}
