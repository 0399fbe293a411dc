/*
 * Runs the app here for a while, with Robolectric as the Android host; `mvn test` leaves it out
 * (its name ends in no Test) and the README's start command runs it. It does the host's part only:
 * points the apiBase setting at -DapiBase, launches MainActivity from the manifest's launcher
 * intent, runs the PushService that MainActivity started, and for -Dseconds prints the page shown
 * and each notification as it is posted, with the page that its tap opens.
 */
package com.albeno.wearable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("guardian", Context.MODE_PRIVATE).edit()
                .putString("apiBase", System.getProperty("apiBase", "http://localhost:8791")).commit();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("[app] page: " + MainActivityTest.shown(main));
        PushService service = Robolectric.buildService(PushService.class, shadowOf(main).getNextStartedService())
                .create().startCommand(0, 1).get();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Set<Notification> seen = new HashSet<>();
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            try {
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    if (!seen.add(n)) continue;
                    System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + " | tap opens: " + MainActivityTest.page(shadowOf(n.contentIntent).getSavedIntent()));
                }
            } catch (ConcurrentModificationException e) {
                // The service's worker posted while the list was read; the next round reads it again.
            }
            Thread.sleep(500);
        }
        service.worker.interrupt();
    }
}
