/*
 * Runs as a foreground service whose worker thread, every 20 seconds, reloads the API base and
 * token, fetches the alert list and the family chat list over HTTP, and posts a notification when
 * the newest item's id differs from the one last seen. The first pass only records ids, so items
 * that already exist at startup never notify. The last-seen ids and primed are used only by the
 * worker. base and token are also rewritten by onStartCommand on the main thread. Each
 * notification opens MainActivity with a tab extra naming the page to show.
 */
package com.albeno.wearable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground polling service: notifies about new alerts and family chat messages even when the app is backgrounded. */
public class PushService extends Service {
  static final String CH_ALERT = "alert";
  /**
   * running is volatile because onDestroy clears it on the main thread while loop reads it on the
   * worker; the loop ends at its next check, up to one 20 s sleep later.
   */
  Thread worker; volatile boolean running = true;
  String base = "http://127.0.0.1:8791", token = "", lastAlertId = "", lastFamilyId = "";
  /**
   * Stays false until the first poll pass finishes, so the first ids fetched become a baseline
   * instead of notifications.
   */
  boolean primed = false;

  static final String CH_FAMILY = "family";

  @Override public void onCreate() {
    super.onCreate();
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(new NotificationChannel(CH_ALERT, "告警", NotificationManager.IMPORTANCE_HIGH));
      nm.createNotificationChannel(new NotificationChannel(CH_FAMILY, "家人消息", NotificationManager.IMPORTANCE_HIGH));
    }
    Intent open = new Intent(this, MainActivity.class); open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 1, open, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification n = new Notification.Builder(this, CH_ALERT)
        .setContentTitle("小帽同学正在守护").setContentText("有新的安全提醒会第一时间通知你")
        .setSmallIcon(android.R.drawable.ic_dialog_alert).setContentIntent(pi).setOngoing(true).build();
    // Needs the channel created above on API 26+, since the builder is bound to CH_ALERT.
    startForeground(7201, n);
    loadConfig();
    worker = new Thread(new Runnable(){ public void run(){ loop(); } }); worker.start();
    Log.i("guardian", "[pushsvc] started base=" + base);
  }

  void loadConfig() {
    // A missing apiBase keeps the current base; a missing token becomes empty.
    base = getSharedPreferences("guardian", Context.MODE_PRIVATE).getString("apiBase", base);
    token = getSharedPreferences("guardian", Context.MODE_PRIVATE).getString("token", "");
  }

  String get(String path) {
    HttpURLConnection c = null;
    try {
      URL u = new URL(base.replaceAll("/$","") + path + (path.contains("?")?"&":"?") + "token=" + URLEncoder.encode(token,"UTF-8"));
      c = (HttpURLConnection) u.openConnection();
      c.setRequestProperty("authorization","Bearer "+token);
      c.setConnectTimeout(8000); c.setReadTimeout(10000);
      // Any failure, including timeouts and non-2xx replies (getInputStream throws), is logged and
      // returns "", which both pollers treat as nothing new.
      InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
      try { while ((n=in.read(b))>0) bo.write(b,0,n); } finally { in.close(); } return bo.toString("UTF-8");
    } catch (Exception e) { Log.w("guardian", "[pushsvc] "+path+" "+e.getMessage()); return ""; }
    finally { if (c != null) c.disconnect(); }
  }

  void pollAlerts() {
    String j = get("/v1/alerts"); if (j.isEmpty()) return;
    try {
      JSONArray a = new JSONArray(j); if (a.length()==0) return;
      // Only the first element is compared, so several new alerts within one interval yield a
      // single notification.
      JSONObject top = a.getJSONObject(0);
      String id = top.optString("id",""); if (id.isEmpty() || id.equals(lastAlertId)) return;
      lastAlertId = id;
      // The id is stored before this check so the first pass records the baseline.
      if (!primed) return; // first run just baseline, don't spam
      notify("新的安全提醒", top.optString("title","点开查看详情"), CH_ALERT, "alerts");
    } catch (Exception ignored) {}
  }

  void pollFamily() {
    String j = get("/v1/family/chat"); if (j.isEmpty()) return;
    try {
      JSONArray a = new JSONArray(j); if (a.length()==0) return;
      // Chat takes the last element, the reverse end from alerts.
      JSONObject last = a.getJSONObject(a.length()-1);
      String id = last.optString("id",""); String who = last.optString("sender","家人");
      if (id.isEmpty() || id.equals(lastFamilyId)) return;
      lastFamilyId = id;
      if (!primed) return;
      String text = last.optString("content","");
      // An empty content falls back to one of two texts, chosen by the image flag.
      if (text.isEmpty()) text = last.optBoolean("image") ? "发来一张照片" : "发来一条消息";
      // Messages from the sender "我" still advance lastFamilyId but raise no notification.
      if (!"我".equals(who)) notify("家人群聊 · " + who, text, CH_FAMILY, "chat:family");
    } catch (Exception ignored) {}
  }

  void loop() {
    while (running) {
      loadConfig();
      pollAlerts(); pollFamily();
      // Set even when both fetches returned "", so items first seen on a later successful fetch do
      // notify.
      primed = true;
      try { Thread.sleep(20000); } catch (InterruptedException e) { break; }
    }
  }

  void notify(String title, String text, String channel, String tab) {
    try {
      NotificationManager nm = getSystemService(NotificationManager.class);
      Intent open = new Intent(this, MainActivity.class); open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (tab != null) open.putExtra("dsh_target", tab); // deep-link preselects the notification's page
      // A distinct id per call keeps notifications from replacing each other, e.g. 1700000012345
      // ms gives 12345; ids repeat every 100000 ms. The id is also the request code, so each
      // notification keeps its own PendingIntent and dsh_target.
      int id = (int)(System.currentTimeMillis()%100000);
      PendingIntent pi = PendingIntent.getActivity(this, id, open, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification n = new Notification.Builder(this, channel)
          .setContentTitle(title).setContentText(text)
          .setSmallIcon(android.R.drawable.ic_dialog_alert).setContentIntent(pi).setAutoCancel(true).build();
      nm.notify(id, n);
      Log.i("guardian", "[pushsvc] notified " + title);
    } catch (Exception e) { Log.e("guardian", "[pushsvc] notify ", e); }
  }

  /**
   * START_STICKY has the system recreate the service after it is killed. Reloading here picks up a
   * changed base or token before the next poll.
   */
  @Override public int onStartCommand(Intent i, int f, int s) { loadConfig(); return START_STICKY; }
  @Override public IBinder onBind(Intent i) { return null; }
  @Override public void onDestroy() { running = false; super.onDestroy(); }
}
