package esa.co.za.esa;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The screens and adapters that the first commit used but did not hold. Their other jobs (login,
 * comments, group edit, event create, ESS, redeem, followers, chats, notifications) are tested
 * with the jobs they serve, in the *JobsTest classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void homeShowsTheFourTabs() throws Exception {
        Backend.signedIn(Backend.server(), "10001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(getString(R.string.business), tabs.getTabAt(0).getText().toString());
        assertEquals(getString(R.string.social), tabs.getTabAt(1).getText().toString());
        assertEquals(getString(R.string.contacts), tabs.getTabAt(2).getText().toString());
        assertEquals("Chats", tabs.getTabAt(3).getText().toString());
        assertEquals(4, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
    }

    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
