/*
 * Sends explicit broadcasts to ReminderReceiver and reads back the notification posted under the
 * id the test expects. broadcast idles the main looper so the receiver has run before the lookup.
 */
package com.albeno.wearable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    Notification broadcast(Intent extras, int id) {
        ctx.sendBroadcast(new Intent(ctx, ReminderReceiver.class).putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        // getNotification returns null when nothing is posted under that id, so a wrong id fails
        // at the next read of extras.
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void postsReminderWithDefaultsAndIdAsNotificationId() {
        Notification n = broadcast(new Intent().putExtra("title", "复诊").putExtra("time", "09:30").putExtra("id", 42), 42);
        assertEquals("日程提醒", PushServiceTest.text(n, Notification.EXTRA_TITLE));
        assertEquals("09:30 · 复诊", PushServiceTest.text(n, Notification.EXTRA_TEXT));
        assertEquals(ReminderReceiver.CHANNEL, n.getChannelId());
        // Without an id extra the test expects id 7200, and an empty title makes the default text
        // stand in for time and title.
        n = broadcast(new Intent().putExtra("title", ""), 7200);
        assertEquals("日程提醒", PushServiceTest.text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void tapOpensCalendarOnTheReminderDate() {
        // Two reminders with different ids and dates: each tap intent must keep its own date.
        Notification a = broadcast(new Intent().putExtra("date", "2026-12-20").putExtra("id", 1), 1);
        Notification b = broadcast(new Intent().putExtra("date", "2026-12-21").putExtra("id", 2), 2);
        Intent open = shadowOf(a.contentIntent).getSavedIntent();
        // The tap intent carries open set to calendar and the date, which MainActivity shows as
        // the calendar page for that date.
        assertEquals("calendar", open.getStringExtra("open"));
        assertEquals("日程 · 2026-12-20", MainActivityTest.page(open));
        assertEquals("日程 · 2026-12-21", MainActivityTest.page(shadowOf(b.contentIntent).getSavedIntent()));
    }
}
