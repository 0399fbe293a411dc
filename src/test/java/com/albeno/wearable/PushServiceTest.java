/*
 * Runs PushService against a loopback HttpServer that answers each path from the bodies map, and
 * checks the notifications posted to Robolectric's NotificationManager shadow. startService starts
 * the service from the intent MainActivity starts and waits until the worker sets primed after its
 * first pass. The tests then call pollAlerts and pollFamily directly to drive later passes. Items
 * present on the first pass post nothing, so each test seeds bodies before startService and
 * changes them afterwards to add a new item. The worker is interrupted after each test so it does
 * not keep polling a stopped server.
 */
package com.albeno.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    HttpServer server;
    /** What the server answers per path; a missing path answers 500. */
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * The server's handler thread writes these and the test thread reads them, so they are
     * volatile; they hold only the most recent request.
     */
    volatile String lastQuery, lastAuth;
    PushService service;
    NotificationManager nm;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is then written into apiBase.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            lastQuery = ex.getRequestURI().getRawQuery();
            lastAuth = ex.getRequestHeaders().getFirst("authorization");
            // The body is chosen by path alone, so the token in the query string has no effect on
            // the answer.
            String body = bodies.get(ex.getRequestURI().getPath());
            byte[] b = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which HttpServer takes as no response body.
            ex.sendResponseHeaders(body == null ? 500 : 200, b.length == 0 ? -1 : b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // The token holds a space, so the alerts test can check it arrives form-encoded in the
        // query (t+k) and as is in the Bearer header.
        ctx.getSharedPreferences("guardian", Context.MODE_PRIVATE).edit()
                .putString("apiBase", "http://localhost:" + server.getAddress().getPort() + "/")
                .putString("token", "t k").commit();
        nm = ctx.getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        if (service != null) service.worker.interrupt();
        server.stop(0);
    }

    /** Starts the service from the intent that MainActivity started and waits for the worker's first pass. */
    void startService() throws InterruptedException {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The service runs from the very intent that MainActivity started, not from one the test
        // builds.
        service = Robolectric.buildService(PushService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
        // Waits up to about 5 s (500 rounds of 10 ms) for the worker's first pass; the assert
        // fails the test if the worker never primes.
        for (int i = 0; i < 500 && !service.primed; i++) Thread.sleep(10);
        assertTrue(service.primed);
    }

    List<Notification> posted() { return shadowOf(nm).getAllNotifications(); }

    /**
     * String.valueOf turns a missing extra into the text "null" rather than throwing.
     */
    static String text(Notification n, String key) { return String.valueOf(n.extras.getCharSequence(key)); }

    /** The posted notification with this text. */
    Notification withText(String body) {
        // Matches on the body text, so the tests give each notification a distinct text.
        for (Notification n : posted()) if (body.equals(text(n, Notification.EXTRA_TEXT))) return n;
        throw new AssertionError("no notification " + body);
    }

    @Test
    public void runsInForegroundWithOngoingNotification() throws Exception {
        startService();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(7201, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("小帽同学正在守护", text(n, Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newFirstAlertNotifiesButNotOnFirstPass() throws Exception {
        // The first pass sees a1 and posts nothing. Polling again with the same list still posts
        // nothing, because a1 is not new.
        bodies.put("/v1/alerts", "[{\"id\":\"a1\",\"title\":\"旧提醒\"}]");
        startService();
        assertEquals("token=t+k", lastQuery);
        assertEquals("Bearer t k", lastAuth);
        int before = posted().size();
        service.pollAlerts();
        assertEquals(before, posted().size());
        // The new item a2 is put first, since alerts are judged by the head of the list.
        bodies.put("/v1/alerts", "[{\"id\":\"a2\",\"title\":\"跌倒告警\"},{\"id\":\"a1\"}]");
        service.pollAlerts();
        Notification n = withText("跌倒告警");
        assertEquals("新的安全提醒", text(n, Notification.EXTRA_TITLE));
        assertEquals(PushService.CH_ALERT, n.getChannelId());
    }

    @Test
    public void newLastChatMessageNotifiesExceptOwnWithFallbackTexts() throws Exception {
        // Chat is judged by the last item: m2 is new but comes from the own sender, so nothing is
        // posted.
        bodies.put("/v1/family/chat", "[{\"id\":\"m1\",\"sender\":\"妈妈\",\"content\":\"早\"}]");
        startService();
        int before = posted().size();
        bodies.put("/v1/family/chat", "[{\"id\":\"m1\"},{\"id\":\"m2\",\"sender\":\"我\",\"content\":\"好\"}]");
        service.pollFamily();
        assertEquals(before, posted().size());
        // Each case keeps m1 first and adds a new last message. The title carries the sender or a
        // fallback, and the text falls back for an image or for no content.
        String[][] cases = {
            {"{\"id\":\"m3\",\"sender\":\"爸爸\",\"content\":\"吃饭了\"}", "家人群聊 · 爸爸", "吃饭了"},
            {"{\"id\":\"m4\",\"sender\":\"爸爸\",\"image\":true}", "家人群聊 · 爸爸", "发来一张照片"},
            {"{\"id\":\"m5\"}", "家人群聊 · 家人", "发来一条消息"},
        };
        for (String[] c : cases) {
            bodies.put("/v1/family/chat", "[{\"id\":\"m1\"}," + c[0] + "]");
            service.pollFamily();
            Notification n = withText(c[2]);
            assertEquals(c[1], text(n, Notification.EXTRA_TITLE));
            assertEquals(PushService.CH_FAMILY, n.getChannelId());
        }
    }

    @Test
    public void failedFetchOrBadJsonNotifiesNothingAndStillPrimes() throws Exception {
        startService(); // both paths answer 500 on the first pass
        int before = posted().size();
        // Text that is not JSON, and an object where an array is expected, both post nothing.
        bodies.put("/v1/alerts", "not json");
        bodies.put("/v1/family/chat", "{\"id\":\"m1\"}");
        service.pollAlerts();
        service.pollFamily();
        assertEquals(before, posted().size());
        // After only failed fetches, the first list that parses is posted from its first item.
        bodies.put("/v1/alerts", "[{\"id\":\"a1\",\"title\":\"首次成功\"}]");
        service.pollAlerts();
        withText("首次成功");
    }

    @Test
    public void eachNotificationTapOpensItsOwnPage() throws Exception {
        bodies.put("/v1/alerts", "[{\"id\":\"a1\"}]");
        bodies.put("/v1/family/chat", "[{\"id\":\"m1\",\"sender\":\"妈妈\"}]");
        startService();
        bodies.put("/v1/alerts", "[{\"id\":\"a2\",\"title\":\"告警\"}]");
        service.pollAlerts();
        Notification alert = withText("告警");
        Thread.sleep(2); // the notification id is the millisecond clock
        bodies.put("/v1/family/chat", "[{\"id\":\"m2\",\"sender\":\"妈妈\",\"content\":\"在吗\"}]");
        service.pollFamily();
        Notification chat = withText("在吗");
        // Both notifications are kept, so each tap intent is replayed through MainActivity after
        // both have been posted.
        assertEquals("安全提醒", MainActivityTest.page(shadowOf(alert.contentIntent).getSavedIntent()));
        assertEquals("家人群聊", MainActivityTest.page(shadowOf(chat.contentIntent).getSavedIntent()));
    }
}
