/*
 * Robolectric tests for the push receiver. They cover custom messages that patch one family member
 * and redraw the widget, messages that tell the running page the SOS network changed, how payloads
 * and the badge count are kept in NebulaPush preferences, the full-screen SOS alarm and its
 * fallback, and routing when a notification is tapped. The receiver's callbacks are called
 * directly with hand-built CustomMessage and NotificationMessage objects.
 * NotificationManager.canUseFullScreenIntent asks the static notification service, so tests swap
 * that static field for a proxy, and tearDown restores the real one. setUp also zeroes the
 * receiver's static throttle timestamps so one test's alarms cannot hold back the next test's.
 */
package com.prilelor.escort;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

@RunWith(RobolectricTestRunner.class)
public class MyPushReceiverTest {
    private Application app;
    private NotificationManager notifications;

    /**
     * The real service captured in setUp; allowFullScreenIntent wraps it and tearDown puts it
     * back.
     */
    private Object notificationService;

    /** Plays the system's answer to NotificationManager.canUseFullScreenIntent(). */
    private void allowFullScreenIntent(boolean allowed) throws Exception {
        // The proxy answers canUseFullScreenIntent itself and forwards every other call to the
        // real service, so posted notifications still reach Robolectric's shadow.
        Class<?> serviceType = Class.forName("android.app.INotificationManager");
        Object real = notificationService;
        setNotificationService(Proxy.newProxyInstance(serviceType.getClassLoader(), new Class<?>[] {serviceType},
                (proxy, method, args) -> method.getName().equals("canUseFullScreenIntent") ? allowed : method.invoke(real, args)));
    }

    private static void setNotificationService(Object service) throws Exception {
        // sService is static, so a replacement affects every NotificationManager in the process
        // until tearDown restores it.
        Field field = NotificationManager.class.getDeclaredField("sService");
        field.setAccessible(true);
        field.set(null, service);
    }

    @After
    public void tearDown() throws Exception {
        setNotificationService(notificationService);
    }

    @Before
    public void setUp() throws Exception {
        // Calling getService first makes sure the real service is loaded and captured before any
        // proxy replaces it.
        Method getService = NotificationManager.class.getDeclaredMethod("getService");
        getService.setAccessible(true);
        notificationService = getService.invoke(null);
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // The receiver's throttles are static and run on wall-clock time.
        for (String name : new String[] {"lastBreakScreenTime", "lastBadgeIncrementTime"}) {
            Field field = MyPushReceiver.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0L);
        }
    }

    private static CustomMessage custom(String message, String extra) {
        CustomMessage custom = new CustomMessage();
        custom.message = message;
        custom.extra = extra;
        return custom;
    }

    private static NotificationMessage notification(String content, String extras) {
        NotificationMessage notification = new NotificationMessage();
        notification.notificationContent = content;
        notification.notificationExtras = extras;
        return notification;
    }

    private SharedPreferences familyPrefs() {
        return app.getSharedPreferences("NebulaFamilyPrefs", Context.MODE_PRIVATE);
    }

    private SharedPreferences pushPrefs() {
        return app.getSharedPreferences("NebulaPush", Context.MODE_PRIVATE);
    }

    /**
     * Parses the stored list again on each call, so it shows what the receiver wrote back.
     */
    private JSONObject member(int index) throws Exception {
        return new JSONArray(familyPrefs().getString("family_members_list_json", "[]")).getJSONObject(index);
    }

    @Test
    public void widgetUpdateRefreshesTheMatchingMemberOnTheWidget() throws Exception {
        // Two members; the update below names neither, yet it is expected to land on the second
        // member, whose phone number matches, and to leave the first untouched.
        familyPrefs().edit().putString("family_members_list_json",
                "[{\"name\":\"妈妈\",\"phone\":\"139\"},{\"name\":\"爸爸\",\"phone\":\"138\",\"address\":\"公司\"}]").commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(FamilyBentoWidgetProvider.class, R.layout.view_family_bento_widget);

        // Values must be normalised on the way in: "45%" is stored as 45, "1,234 步" as 1234, and
        // updateTime as time, while a placeholder location must not overwrite the stored address.
        new MyPushReceiver().onMessage(app, custom("{\"action\":\"update_guardian_widget\",\"name\":\"老爸\",\"phone\":\"138\","
                + "\"battery\":\"45%\",\"steps\":\"1,234 步\",\"location\":\"📍 暂无位置信息\",\"updateTime\":\"2026-12-01 08:30:00\"}", null));

        JSONObject dad = member(1);
        assertEquals("45", dad.getString("battery"));
        assertEquals("1234", dad.getString("steps"));
        assertEquals("公司", dad.getString("address"));
        assertEquals("2026-12-01 08:30:00", dad.getString("time"));
        assertFalse(member(0).has("battery"));
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("⚡ 45%", ((TextView) widget.findViewById(R.id.tv_battery_2)).getText().toString());
        assertEquals("👣 1234 步", ((TextView) widget.findViewById(R.id.tv_steps_2)).getText().toString());
        // Widget updates must not be saved as a pending page payload.
        assertFalse(pushPrefs().contains("pending_content"));
    }

    @Test
    public void widgetUpdateMatchesByIdThenNameElseTheActiveMember() throws Exception {
        // active_member_index 2 is the member the receiver falls back to when neither id nor name
        // matches.
        familyPrefs().edit().putInt("active_member_index", 2).putString("family_members_list_json",
                "[{\"name\":\"妈妈\",\"id\":\"u1\"},{\"name\":\"爸爸\",\"id\":\"u2\"},{\"name\":\"奶奶\",\"id\":\"u3\",\"address\":\"家\"}]").commit();
        MyPushReceiver receiver = new MyPushReceiver();

        // The uid match (u2) must win over the unmatched name, so only the second member changes.
        receiver.onMessage(app, custom("{\"action\":\"update_guardian_widget\",\"uid\":\"u2\",\"name\":\"路人\",\"battery\":\"30\"}", null));
        assertEquals("30", member(1).getString("battery"));
        assertFalse(member(0).has("battery"));

        // The payload may arrive in extra with a null message; the name match updates the first
        // member, its address included.
        receiver.onMessage(app, custom(null, "{\"action\":\"update_guardian_widget\",\"name\":\"妈妈\",\"battery\":\"60\",\"address\":\"医院\"}"));
        assertEquals("60", member(0).getString("battery"));
        assertEquals("医院", member(0).getString("address"));

        // Nothing matches, so the active member at index 2 is the target; the assertions expect a
        // battery of 60 there despite the "abc" sent, and its address kept.
        receiver.onMessage(app, custom("{\"action\":\"update_guardian_widget\",\"name\":\"路人\",\"battery\":\"abc\"}", null));
        assertEquals("60", member(2).getString("battery"));
        assertEquals("家", member(2).getString("address"));
    }

    @Test
    public void networkChangeMessagesCallTheRunningPage() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MyPushReceiver receiver = new MyPushReceiver();
        // Three triggers: an action in the message, a cmd in the extra, and a plain-text message.
        String[][] messages = {{"{\"action\":\"reload_sos_network\"}", null}, {null, "{\"cmd\":\"notify_sos_network_change\"}"},
                {"sos_relation_updated", null}};
        for (String[] message : messages) {
            // Evaluating an empty script first replaces the last recorded script, so each check
            // sees only what the current message caused.
            MainActivity.mWebView.evaluateJavascript("", null);
            receiver.onMessage(app, custom(message[0], message[1]));
            // Runs any work queued on the main looper before the check.
            shadowOf(getMainLooper()).idle();
            assertTrue(shadowOf(MainActivity.mWebView).getLastEvaluatedJavascript().contains("window.notifySosNetworkChange()"));
        }
        assertFalse(pushPrefs().contains("pending_content"));
    }

    @Test
    public void messagesSaveThePayloadKeepTheBadgeAndReachThePage() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MyPushReceiver receiver = new MyPushReceiver();

        // After two arrivals the saved payload holds only the latest, with no extras because that
        // one had none, and the badge count must read 1.
        receiver.onNotifyMessageArrived(app, notification("新消息", "{\"type\":\"chat\"}"));
        receiver.onNotifyMessageArrived(app, notification("又一条", null));
        JSONObject saved = new JSONObject(pushPrefs().getString("pending_content", ""));
        assertEquals("又一条", saved.getString("alert"));
        assertFalse(saved.has("extras"));
        assertEquals(1, pushPrefs().getInt("badge_count", -1));

        // server_badge in the extra must set the count outright to 7 and be kept in the saved
        // extras; a later message without it leaves the count at 7.
        receiver.onMessage(app, custom("透传", "{\"server_badge\":7}"));
        saved = new JSONObject(pushPrefs().getString("pending_content", ""));
        assertEquals(7, saved.getJSONObject("extras").getInt("server_badge"));
        assertEquals(7, pushPrefs().getInt("badge_count", -1));
        receiver.onMessage(app, custom("再透传", null));
        assertEquals(7, pushPrefs().getInt("badge_count", -1));

        // Idling delivers the saved payload to the page, and the last script must carry the newest
        // message text.
        shadowOf(getMainLooper()).idle();
        String script = shadowOf(MainActivity.mWebView).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.onNativeSosReceived(") && script.contains("再透传"));
    }

    /**
     * Robolectric's shadow keeps the Intent a PendingIntent was built from, so its target and
     * extras can be checked.
     */
    private static Intent savedIntent(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void sosWithTheScreenOffRaisesTheFullScreenAlarmOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity is expected to have created this channel with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("NEBULA_SAFE_CHANNEL_V3").getImportance());
        // Full-screen intents are allowed and the screen is reported off, the conditions this test
        // expects to raise the alarm.
        allowFullScreenIntent(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        MyPushReceiver receiver = new MyPushReceiver();

        // Two SOS-type arrivals back to back with different types and senders; only one
        // notification is expected, and its wake intent must carry the first sender.
        receiver.onNotifyMessageArrived(app, notification(null, "{\"type\":\"sos_help\",\"sender\":\"小王\"}"));
        receiver.onNotifyMessageArrived(app, notification(null, "{\"type\":\"guard_dispatch\",\"name\":\"小李\"}"));

        assertEquals(1, shadowOf(notifications).size());
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("NEBULA_SAFE_CHANNEL_V3", alarm.getChannelId());
        Intent wake = savedIntent(alarm.fullScreenIntent);
        assertEquals(ScreenWakeActivity.class.getName(), wake.getComponent().getClassName());
        assertEquals("小王", wake.getStringExtra("sos_name"));
        assertTrue(wake.getBooleanExtra("is_sos_alert", false));

        // The wake screen must show the sender's name, and its button must open MainActivity with
        // the SOS flag.
        ScreenWakeActivity screen = Robolectric.buildActivity(ScreenWakeActivity.class, wake).setup().get();
        assertNotNull(TestViews.find(screen.getWindow().getDecorView(), TextView.class, "小王"));
        TestViews.find(screen.getWindow().getDecorView(), Button.class, null).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("is_sos_alert", false));
    }

    @Test
    public void sosWithTheScreenInUseRaisesNoAlarm() throws Exception {
        // With the screen in use, no notification is posted at all.
        allowFullScreenIntent(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        new MyPushReceiver().onNotifyMessageArrived(app, notification("求助", "{\"type\":\"sos\"}"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void sosWithoutTheFullScreenPermissionFallsBackAndRecordsIt() throws Exception {
        // Without the permission, the loss must be recorded in NebulaPush and a notification
        // posted without a full-screen intent; its tap intent still carries the sender name from
        // sos_name.
        allowFullScreenIntent(false);
        new MyPushReceiver().onNotifyMessageArrived(app, notification("求助", "{\"type\":\"sos\",\"sos_name\":\"小赵\"}"));

        assertTrue(pushPrefs().getBoolean("fullscreen_permission_lost", false));
        Notification fallback = shadowOf(notifications).getAllNotifications().get(0);
        assertNull(fallback.fullScreenIntent);
        assertEquals("小赵", savedIntent(fallback.contentIntent).getStringExtra("sos_name"));
    }

    @Test
    public void tappedNotificationsOpenTheAppOnTheirRoute() {
        MyPushReceiver receiver = new MyPushReceiver();
        // Four extras shapes and the route each must map to: a clue type, a detail action, an
        // invite type, and an explicit route_to that is kept as it is; each raw JSON is also
        // passed along as push_extras.
        String[] extras = {
                "{\"type\":\"missing_clue_received\",\"broadcast_id\":\"b1\",\"clue_id\":\"c1\"}",
                "{\"action\":\"view_missing_detail\",\"broadcast_id\":\"b2\"}",
                "{\"type\":\"invite_received\",\"rel_id\":\"r3\"}",
                "{\"route_to\":\"news\",\"channel_id\":\"SOS_9\"}"};
        String[] routes = {"missing_clues_board", "missing_detail", "sos_setting", "news"};
        for (int i = 0; i < extras.length; i++) {
            receiver.onNotifyMessageOpened(app, notification("通知", extras[i]));
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(routes[i], opened.getStringExtra("route_to"));
            assertEquals(extras[i], opened.getStringExtra("push_extras"));
        }
        // Route-specific ids must arrive as separate extras (clue_id, rel_id, channel_id), and the
        // general route must not carry the SOS flag.
        receiver.onNotifyMessageOpened(app, notification("通知", extras[0]));
        assertEquals("c1", shadowOf(app).getNextStartedActivity().getStringExtra("clue_id"));
        receiver.onNotifyMessageOpened(app, notification("通知", extras[2]));
        assertEquals("r3", shadowOf(app).getNextStartedActivity().getStringExtra("rel_id"));
        receiver.onNotifyMessageOpened(app, notification("通知", extras[3]));
        Intent general = shadowOf(app).getNextStartedActivity();
        assertEquals("SOS_9", general.getStringExtra("channel_id"));
        assertFalse(general.hasExtra("is_sos_alert"));
        // Opening notifications must not store a pending payload.
        assertFalse(pushPrefs().contains("pending_content"));
    }
}
