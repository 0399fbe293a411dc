/*
 * Checks MainActivity's start-up and its choice of page by reading the TextView it sets as its
 * content. page and shown are shared helpers: AppHost, PushServiceTest and ReminderReceiverTest
 * pass a notification's saved content intent to page to learn which page a tap opens.
 */
package com.albeno.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The page text that MainActivity shows for an intent. */
    static String page(Intent intent) {
        // Each call builds a fresh activity through setup, so each intent is read by its own
        // create.
        return shown(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    static String shown(Activity a) {
        // Child 0 of the content frame is the TextView that MainActivity sets as its whole view.
        return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void launcherStartsPushServiceAndAsksPermissionsOnHome() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Robolectric records started services instead of running them, and the first one recorded
        // must be PushService.
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)));
        assertEquals("首页", shown(a));
    }

    @Test
    public void showsThePageTheIntentNames() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent calendar = new Intent(ctx, MainActivity.class).putExtra("open", "calendar");
        // Without dsh_target the open extra selects the calendar page. An added alerts target
        // overrides it, and an unknown chat target falls through to the home page.
        assertEquals("日程", page(calendar));
        assertEquals("安全提醒", page(new Intent(calendar).putExtra("dsh_target", "alerts")));
        assertEquals("首页", page(new Intent(ctx, MainActivity.class).putExtra("dsh_target", "chat:other")));
    }
}
