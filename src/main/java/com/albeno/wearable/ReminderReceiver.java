/*
 * Turns a reminder broadcast into a notification that opens MainActivity on the calendar for the
 * broadcast's date. The id extra is both the PendingIntent request code and the notification id.
 * Reminders with different ids therefore show side by side, while a repeat with the same id
 * replaces the earlier one.
 */
package com.albeno.wearable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** 日程提醒广播接收器：用 NotificationManager 直接发通知。extras：title/time/date/id。 */
public class ReminderReceiver extends BroadcastReceiver {
    public static final String CHANNEL = "guardian_reminders";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any exception is swallowed without logging, so a failing broadcast simply shows nothing.
        try {
            String title = intent.getStringExtra("title");
            if (title == null || title.length() == 0) title = "日程提醒";
            String time = intent.getStringExtra("time");
            // E.g. time "09:30" and title "Meeting" give "09:30 · Meeting"; with no time the body
            // is the title alone.
            String body = (time != null && time.length() > 0) ? (time + " · " + title) : title;
            // Broadcasts without an id all share 7200 and overwrite one another.
            int id = intent.getIntExtra("id", 7200);

            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating an existing channel again leaves it unchanged, so this can run on every
                // broadcast.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "日程提醒", NotificationManager.IMPORTANCE_HIGH));
            }
            // 点击通知：直接打开应用并跳到日程（携带 date 供 MainActivity 路由）
            Intent open = new Intent(ctx, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("open", "calendar");
            open.putExtra("date", intent.getStringExtra("date"));
            // The per-id request code keeps each reminder's date extra apart; FLAG_UPDATE_CURRENT
            // refreshes it when an id repeats.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Below API 26 there are no channels, so the builder takes only the context.
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, CHANNEL)
                    : new Notification.Builder(ctx);
            b.setSmallIcon(android.R.drawable.ic_menu_agenda)
             .setContentTitle("日程提醒")
             .setContentText(body)
             .setAutoCancel(true)
             .setContentIntent(pi);
            nm.notify(id, b.build());
        } catch (Exception e) { }
    }
}
