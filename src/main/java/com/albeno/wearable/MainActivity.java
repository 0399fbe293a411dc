/*
 * The app's start and the screen that every notification opens. On create it starts PushService
 * in the foreground, asks for the run-time permissions of the camera and the notifications, and
 * shows the page that its intent names: dsh_target "alerts" or "chat:family" from a push
 * notification, open "calendar" with a date from a reminder, and the home page otherwise.
 */
package com.albeno.wearable;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** 主界面：启动推送服务，按通知带来的 extras 显示对应页面。 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, PushService.class));
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS}, 1);

        TextView page = new TextView(this);
        page.setText(pageTitle(getIntent()));
        page.setTextSize(20f);
        page.setGravity(Gravity.CENTER);
        setContentView(page);
    }

    /** dsh_target wins over open; a calendar without a date shows the page title alone. */
    private static String pageTitle(Intent i) {
        String target = i.getStringExtra("dsh_target");
        if ("alerts".equals(target)) return "安全提醒";
        if ("chat:family".equals(target)) return "家人群聊";
        if ("calendar".equals(i.getStringExtra("open"))) {
            String date = i.getStringExtra("date");
            return date == null ? "日程" : "日程 · " + date;
        }
        return "首页";
    }
}
