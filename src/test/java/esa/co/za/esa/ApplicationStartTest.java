package esa.co.za.esa;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import esa.co.za.grendao.ChatNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void startHoldsTheSevenNotificationTablesAndARowReadsBack() {
        ESAApplication app = (ESAApplication) RuntimeEnvironment.getApplication();

        List<String> tables = new ArrayList<>();
        Cursor cursor = app.db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.containsAll(Arrays.asList("SOCIAL_NOTIFICATIONS", "BUSINESS_NOTIFICATIONS",
                "CHAT_NOTIFICATIONS", "EVENT_NOTIFICATIONS", "GROUP_NOTIFICATION",
                "COMMENT_NOTIFICATIONS", "FOLLOWER_NOTIFICATIONS")));

        app.daoSession.getChatNotificationsDao().insert(new ChatNotifications(5, "Thabo", "Hello", 7L, new Date(1000), false));
        app.daoSession.clear();

        ChatNotifications read = app.daoSession.getChatNotificationsDao().load(5L);
        assertEquals("Hello", read.getMessage());
        assertEquals(Long.valueOf(7), read.getEmployeeID());
        assertEquals(1000, read.getSentTime().getTime());
    }
}
