/*
 * Turns JPush notifications and custom messages into local app state, launcher badges, lock-screen
 * SOS alarms and calls into the app's WebView. Notifications that arrive and custom messages that
 * are not handled earlier both pass through handleIncoming. That method stores the latest payload
 * under "pending_content" in the "NebulaPush" preferences, updates the badge count and passes the
 * payload to the page. When a notification is opened, its extras become routing extras on the
 * launch intent. Two static timestamps are shared by every receiver instance in the process: one
 * throttles local badge increments and one throttles full-screen alarms.
 */
package com.prilelor.escort;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPushReceiver extends JPushMessageReceiver {

    // 破屏节流时间戳：5 秒内不重复拉起全屏通知
    private static long lastBreakScreenTime = 0;
    // 角标自增节流时间戳：1500ms 内只自增一次
    private static long lastBadgeIncrementTime = 0;

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        // Arrived notifications count as alerts, so without a server_badge value they may raise
        // the local badge count.
        handleIncoming(context, notificationMessage.notificationContent, notificationMessage.notificationExtras, true);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        Log.e("NEBULA_DEBUG", "👆 用户点击了状态栏通知横幅，准备拉起App");
        try {
            // The launch intent can be null if the package has no launcher activity; then nothing
            // is started and nothing is stored.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // 把推送附加数据按类型转成启动页的路由参数
                String extraString = notificationMessage.notificationExtras;
                // pushType stays empty when there are no extras, so the intent then carries
                // neither route extras nor push_extras.
                String pushType = "";
                if (extraString != null && !extraString.isEmpty()) {
                    // Extras that are not valid JSON throw here, which jumps to the catch below,
                    // so startActivity is skipped for that tap.
                    JSONObject extraJson = new JSONObject(extraString);
                    pushType = extraJson.optString("type", "");

                    String action = extraJson.optString("action", "");
                    String routeTo = extraJson.optString("route_to", "");
                    String broadcastId = extraJson.optString("broadcast_id", "");
                    String relId = extraJson.optString("rel_id", "");
                    String channelId = extraJson.optString("channel_id", "");
                    String sosType = extraJson.optString("sos_type", "");

                    // The branches are checked in order, so the first match wins. For example,
                    // type "missing" with route_to "sos_setting" routes to missing_detail, not
                    // sos_setting.
                    if ("missing_clue_received".equals(pushType) || "missing_clues_board".equals(routeTo)) {
                        launchIntent.putExtra("route_to", "missing_clues_board");
                        launchIntent.putExtra("broadcast_id", broadcastId);
                        launchIntent.putExtra("clue_id", extraJson.optString("clue_id", ""));
                    } else if ("missing".equals(pushType) || "view_missing_detail".equals(action)) {
                        launchIntent.putExtra("route_to", "missing_detail");
                        launchIntent.putExtra("broadcast_id", broadcastId);
                    } else if ("invite_received".equals(pushType) || "sos_setting".equals(routeTo)) {
                        launchIntent.putExtra("route_to", "sos_setting");
                        launchIntent.putExtra("rel_id", relId);
                    } else {
                        // 通用 SOS 和其他路由
                        launchIntent.putExtra("route_to", routeTo);
                        launchIntent.putExtra("channel_id", channelId);
                        launchIntent.putExtra("sos_type", sosType);
                        // This is the same SOS test that handleIncoming uses, so the payload is
                        // rebuilt in the same {alert, extras} shape that handleIncoming writes.
                        if (pushType.startsWith("sos") || "guard_dispatch".equals(pushType)) {
                            launchIntent.putExtra("is_sos_alert", true);
                            JSONObject wrapper = new JSONObject();
                            wrapper.put("alert", notificationMessage.notificationContent != null ? notificationMessage.notificationContent : "");
                            wrapper.put("extras", extraJson);
                            String safePayload = wrapper.toString();
                            // This overwrites the same key that handleIncoming fills, so the
                            // payload the page can read after launch matches the tapped
                            // notification.
                            context.getApplicationContext().getSharedPreferences("NebulaPush", Context.MODE_PRIVATE)
                                    .edit().putString("pending_content", safePayload).apply();
                            dispatchSosToActiveWebView(safePayload);
                        }
                    }

                    // 原始附加数据一并带给启动页
                    launchIntent.putExtra("push_extras", extraString);
                }

                // FLAG_ACTIVITY_NEW_TASK is required here because this is a receiver context
                // rather than an activity.
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
            Log.e("NEBULA_DEBUG", "拉起App失败: " + e.getMessage());
        }
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        try {
            String rawMsg = customMessage.message;
            String rawExtra = customMessage.extra;
            JSONObject jsonData = null;

            // 消息体或附加字段以 { 开头时按 JSON 解析
            if (rawMsg != null && rawMsg.startsWith("{")) {
                // The message body is tried before the extra field, so a JSON extra is ignored
                // whenever the body itself starts with "{".
                jsonData = new JSONObject(rawMsg);
            } else if (rawExtra != null && rawExtra.startsWith("{")) {
                jsonData = new JSONObject(rawExtra);
            }

            // 小部件静默透传推送：更新家人数据并刷新 Bento 大屏
            if (jsonData != null && jsonData.has("action") && "update_guardian_widget".equals(jsonData.getString("action"))) {
                // Each default is the text shown when the push omits that field. Location falls
                // back from "location" to "address", then to the placeholder.
                String memberName = jsonData.optString("name", "家人");
                String battery = jsonData.optString("battery", "⚡ 获取中");
                String location = jsonData.optString("location", jsonData.optString("address", "📍 暂无位置信息"));
                String weather = jsonData.optString("weather", "🌤️ --");
                String steps = jsonData.optString("steps", "👣 -- 步");
                String updateTime = jsonData.optString("updateTime", "");
                // updateTime 为空或为“刚刚更新”时改用当前时间
                if (updateTime.isEmpty() || "刚刚更新".equals(updateTime)) {
                    // Any other non-empty updateTime text is stored unchanged.
                    updateTime = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date());
                }

                try {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    SharedPreferences familyPrefs = context.getSharedPreferences("NebulaFamilyPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = familyPrefs.edit();

                    // 只保留数字；取不到时沿用上次保存的值
                    String battNum = battery.replaceAll("[^0-9]", "");
                    // With the default battery text, no digits remain, so the stored
                    // target_battery is used. It is "85" when nothing was ever stored. A value
                    // such as "⚡ 62%" becomes "62".
                    if (battNum.isEmpty()) {
                        battNum = familyPrefs.getString("target_battery", "85");
                        // 仍为空时默认 85
                        if (battNum.isEmpty()) battNum = "85";
                    }
                    String stepNum = steps.replaceAll("[^0-9]", "");
                    // For steps, "👣 -- 步" yields no digits and falls back to the stored
                    // target_steps or "0". Unlike battery, an empty stored value stays empty.
                    if (stepNum.isEmpty()) stepNum = familyPrefs.getString("target_steps", "0");

                    // 更新全局目标数据
                    editor.putString("target_name", memberName);
                    editor.putString("target_battery", battNum);
                    editor.putString("target_address", location);
                    editor.putString("target_steps", stepNum);
                    editor.putString("target_time", updateTime);

                    // 更新家人列表中对应成员的数据
                    String membersJson = familyPrefs.getString("family_members_list_json", "[]");
                    // A stored list that is not a JSON array throws. The inner catch then logs the
                    // error, skips the editor.apply and widget refresh, and returns.
                    JSONArray jsonArray = new JSONArray(membersJson);
                    // activeIndex is used only when no member matches by phone, uid or name.
                    int activeIndex = familyPrefs.getInt("active_member_index", 0);

                    // 推送中用于识别成员的字段
                    String incomingPhone = jsonData.optString("phone", "");
                    String incomingUid = jsonData.optString("uid", "");

                    boolean isUpdated = false;

                    // 找到第一个匹配的成员
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject member = jsonArray.getJSONObject(i);

                        String memPhone = member.optString("phone", "");
                        String memId = member.optString("id", "");
                        String memName = member.optString("name", "");

                        // 依次按手机号、ID、名字匹配
                        boolean isMatch = false;
                        // Each rule is skipped when the incoming value is empty. The name rule has
                        // no such guard, so a push without a name matches a member literally named
                        // "家人".
                        if (!incomingPhone.isEmpty() && incomingPhone.equals(memPhone)) isMatch = true;
                        else if (!incomingUid.isEmpty() && incomingUid.equals(memId)) isMatch = true;
                        else if (memberName.equals(memName)) isMatch = true;

                        if (isMatch) {
                            if (!battNum.isEmpty()) {
                                member.put("battery", battNum);
                            }
                            // 只有拿到有效地址时才覆盖已存的地址
                            if (location != null && !location.contains("暂无") && !location.isEmpty()) {
                                // The placeholder location contains "暂无", so a push without a real
                                // address keeps the member's earlier address.
                                member.put("address", location);
                            }
                            // 步数和时间无条件覆盖
                            member.put("steps", stepNum);
                            member.put("time", updateTime);
                            isUpdated = true;
                            Log.e("NEBULA_DEBUG", "🎯 成功为家人 [" + memName + "] 匹配并更新真实电量: " + battNum + "%");
                            // Only the first matching member is updated, even when several entries
                            // share a phone, id or name.
                            break;
                        }
                    }

                    // 没有匹配的成员时，更新当前选中的成员
                    if (!isUpdated && jsonArray.length() > 0 && activeIndex < jsonArray.length()) {
                        // If the list is empty or activeIndex is out of range, no member is
                        // changed, but the target_* keys below are still saved.
                        JSONObject activeMember = jsonArray.getJSONObject(activeIndex);
                        activeMember.put("battery", battNum);
                        if (location != null && !location.contains("暂无") && !location.isEmpty()) {
                            activeMember.put("address", location);
                        }
                        activeMember.put("steps", stepNum);
                        activeMember.put("time", updateTime);
                    }

                    // The target_* values and the rewritten list go into one editor, so apply()
                    // stores them together before the widgets read them.
                    editor.putString("family_members_list_json", jsonArray.toString());
                    editor.apply();

                    // 只刷新 4x6 Bento 大屏
                    int[] bentoIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FamilyBentoWidgetProvider.class));
                    // This redraw is synchronous and covers only FamilyBentoWidgetProvider
                    // instances. Other listeners rely on the broadcast below.
                    if (bentoIds != null && bentoIds.length > 0) {
                        for (int id : bentoIds) {
                            FamilyBentoWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                        }
                    }

                    Intent wakeIntent = new Intent("com.prilelor.escort.ACTION_WIDGET_REFRESH");
                    // setPackage limits delivery to receivers inside this app.
                    wakeIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(wakeIntent);

                    Log.e("NEBULA_DEBUG", "✅ 拦截成功：【4x6 Bento 全能大屏】已静默刷新！实时电量: " + battNum + "%");

                    // Both the success and failure paths return here, so widget updates never
                    // reach handleIncoming and never change the badge or pending_content.
                    return;
                } catch (Exception e) {
                    Log.e("NEBULA_DEBUG", "联动刷新 Bento 大屏失败: " + e.getMessage());
                    return;
                }
            }

            // SOS 关系网变更通知：通知前端 WebView 刷新
            String targetAction = jsonData != null ? jsonData.optString("action", "") : "";
            String cmd = jsonData != null ? jsonData.optString("cmd", "") : "";

            // Any of three signals triggers the network refresh: an "action", a "cmd" in the JSON,
            // or the raw body being exactly "sos_relation_updated".
            if ("reload_sos_network".equals(targetAction) || "notify_sos_network_change".equals(cmd) || "sos_relation_updated".equals(rawMsg)) {
                // The WebView is touched only from the main thread, so the call is posted there.
                // If mWebView is null when the post runs, the signal is dropped.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.mWebView != null) {
                            String jsCode = "(typeof window.notifySosNetworkChange === 'function') ? window.notifySosNetworkChange() : false;";
                            MainActivity.mWebView.evaluateJavascript(jsCode, null);
                            Log.e("NEBULA_DEBUG", "📡 成功向前端 WebView 派发 window.notifySosNetworkChange() 刷新信令");
                        }
                    }
                });
                // Returning here keeps relation-change signals out of the badge count and out of
                // pending_content.
                return;
            }
        } catch (Exception e) {
            // A parse failure in the JSON check does not drop the message; execution continues to
            // handleIncoming with the raw strings.
            Log.e("NEBULA_DEBUG", "解析透传消息组件拦截失败: " + e.getMessage());
        }

        // Custom messages pass isAlert=false, so they change the badge only when the extras carry
        // server_badge.
        handleIncoming(context, customMessage.message, customMessage.extra, false);
    }

    /**
     * Merges one incoming push into stored state in a fixed order. It builds an {alert, extras}
     * payload, decides the badge count, fires the SOS alarm if the type calls for it, writes
     * payload and count, updates the launcher badges, then hands the payload to the WebView. Bad
     * extras JSON throws before anything is written, so the stored state is left unchanged.
     */
    private void handleIncoming(Context context, String alert, String extras, boolean isAlert) {
        Context appContext = context.getApplicationContext();

        try {
            SharedPreferences prefs = appContext.getSharedPreferences("NebulaPush", Context.MODE_PRIVATE);
            // The stored count is the base. Custom messages without server_badge write it back
            // unchanged.
            int currentCount = prefs.getInt("badge_count", 0);
            JSONObject payload = new JSONObject();
            payload.put("alert", alert);

            if (extras != null && !extras.isEmpty()) {
                JSONObject extrasJson = new JSONObject(extras);
                payload.put("extras", extrasJson);

                // 优先使用服务端提供的角标数，
                // 否则在 1500ms 节流下本地自增
                if (extrasJson.has("server_badge")) {
                    // optInt returns 0 for a missing or non-numeric value, so a non-numeric
                    // server_badge resets the badge to 0.
                    currentCount = extrasJson.optInt("server_badge");
                } else if (isAlert) {
                    long nowMs = System.currentTimeMillis();
                    // The throttle uses the shared static timestamp. For example, alerts at 0 ms,
                    // 1000 ms and 1600 ms give increments at 0 and 1600 only, because 1000 is not
                    // more than 1500 ms after 0.
                    if (nowMs - lastBadgeIncrementTime > 1500) {
                        currentCount += 1;
                        lastBadgeIncrementTime = nowMs;
                    }
                }

                // sos 开头的类型和 guard_dispatch 触发破屏警报
                String type = extrasJson.optString("type");
                // optString returns "" for a missing type, and "" neither starts with "sos" nor
                // equals "guard_dispatch", so no alarm fires for it.
                if (type != null && (type.startsWith("sos") || type.equals("guard_dispatch"))) {
                    // The sender name is the first present key among name, sender, sender_name and
                    // sos_name, or "" when none is present.
                    String senderName = extrasJson.optString("name",
                            extrasJson.optString("sender",
                            extrasJson.optString("sender_name",
                            extrasJson.optString("sos_name", ""))));
                    fireSosBreakScreen(context, alert, senderName);
                }
            } else if (isAlert) {
                // Alerts without extras still pass through the same 1500 ms increment throttle.
                long nowMs = System.currentTimeMillis();
                if (nowMs - lastBadgeIncrementTime > 1500) {
                    currentCount += 1;
                    lastBadgeIncrementTime = nowMs;
                }
            }

            // The payload keeps alert as given. A null alert leaves the "alert" key out, because
            // JSONObject.put with a null value removes the key.
            String finalContent = payload.toString();

            // commit() 同步写入
            prefs.edit()
                    .putString("pending_content", finalContent)
                    .putInt("badge_count", currentCount)
                    .commit();

            // The count is pushed both to ShortcutBadger and to JPush's own badge setter.
            ShortcutBadger.applyCount(appContext, currentCount);
            JPushInterface.setBadgeNumber(context, currentCount);

            // The WebView dispatch runs after commit(), so the page and the stored pending_content
            // hold the same payload, even if no WebView exists to receive it.
            dispatchSosToActiveWebView(finalContent);

        } catch (Exception e) {
            // Any failure here also skips the badge update and the dispatch, because they come
            // after the write.
            Log.e("NEBULA_DEBUG", "致命异常: " + e.getMessage());
        }
    }

    /**
     * Hands a payload to the page's window.onNativeSosReceived if that function exists. Empty or
     * null payloads are ignored.
     */
    private void dispatchSosToActiveWebView(String jsonPayload) {
        if (jsonPayload == null || jsonPayload.isEmpty()) return;
        // evaluateJavascript is called on the main thread, which WebView requires.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainActivity.mWebView != null) {
                        // quote turns the JSON into a JavaScript string literal, so the page
                        // receives a string and must parse it itself.
                        String escapedJson = JSONObject.quote(jsonPayload);
                        String jsCode = "if(typeof window.onNativeSosReceived === 'function'){ "
                                + "window.onNativeSosReceived(" + escapedJson + "); }";
                        // The typeof guard keeps pages without the handler from throwing.
                        MainActivity.mWebView.evaluateJavascript(jsCode, null);
                    }
                } catch (Exception e) {}
            }
        });
    }


    /**
     * Decides how to present an SOS alarm. On API 34+ without full-screen permission it records
     * the lost permission and posts a tap-to-open notification instead. When the screen is on and
     * unlocked it does nothing. Otherwise, unless another alarm fired within 5 seconds, it wakes
     * the screen and posts a notification whose full-screen intent opens ScreenWakeActivity.
     */
    private void fireSosBreakScreen(Context context, String content, String senderName) {
        // SDK 34+ 无全屏通知权限时，记录标记并改发普通通知
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The stored fullscreen_permission_lost flag lets other parts of the app react to the
            // missing permission. The fallback path is not subject to the 5 second throttle.
            if (nm != null && !nm.canUseFullScreenIntent()) {
                SharedPreferences prefs =
                        context.getSharedPreferences("NebulaPush", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("fullscreen_permission_lost", true).apply();
                sendFallbackNotification(context, content, senderName);
                return;
            }
        }

        // 屏幕已亮且未锁屏时不弹全屏警报
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isScreenOn = pm != null && pm.isInteractive();
            boolean isKeyguardLocked = km != null && km.isKeyguardLocked();
            // In this case no notification is posted at all. The push was already stored and
            // dispatched by handleIncoming.
            if (isScreenOn && !isKeyguardLocked) {
                return;
            }
        } catch (Exception ignored) {}

        // 5 秒防重入锁
        long nowBreakMs = System.currentTimeMillis();
        // The timestamp is set only for alarms that pass the screen check. For example, alarms at
        // 0 s and 3 s show only the first, and one at 6 s shows again.
        if (nowBreakMs - lastBreakScreenTime < 5000) {
            Log.w("NEBULA_DEBUG", "🛡️ 命中 5 秒破屏防重入锁，拦截重复唤醒冲刷");
            return;
        }
        lastBreakScreenTime = nowBreakMs;

        // Masking with 0x7FFFFFFF keeps the id non-negative. The same id serves as the
        // notification id and the PendingIntent request code, so each alarm gets its own
        // PendingIntent rather than updating an earlier one.
        int notifyId = (int) (nowBreakMs & 0x7FFFFFFF);

        // 点亮屏幕并持锁 10 秒
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "Nebula:BOMB_WAKELOCK");
            // The timed acquire releases the lock by itself after 10 seconds, so no release call
            // is needed.
            wl.acquire(10_000L);
        }

        Intent wakeIntent = new Intent(context, ScreenWakeActivity.class);
        wakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        wakeIntent.putExtra("is_sos_alert", true);
        wakeIntent.putExtra("sos_name", senderName);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, notifyId, wakeIntent, pendingFlags);

        String safeContent = (content != null) ? content : "有守护对象遭遇极端危险，正在强制拉起警报！";
        String title;
        if (senderName != null && !senderName.trim().isEmpty()) {
            title = "🚨 【" + senderName + "】 正在紧急求助！";
            // With senderName "Li" and content null, or content mentioning "守护对象", the text
            // becomes the sender-specific sentence. Other content is kept and only the title names
            // the sender.
            if (content == null || content.contains("守护对象")) {
                safeContent = "您的守护对象【" + senderName + "】遭遇极端危险，系统已强制拉起警报！";
            }
        } else {
            title = "🚨 维加解密：紧急求助！";
        }

        // Priority, category and vibration are hints. On Android 8+ the behaviour also depends on
        // how the channel "NEBULA_SAFE_CHANNEL_V3" was created elsewhere.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "NEBULA_SAFE_CHANNEL_V3")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(safeContent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setFullScreenIntent(fullScreenPendingIntent, true)
                        .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.notify(notifyId, builder.build());
        }
    }

    /**
     * 无全屏通知权限时发送的普通通知，点击后打开 ScreenWakeActivity
     */
    private void sendFallbackNotification(Context context, String content, String senderName) {
        // This id is also the PendingIntent request code, so fallback notifications posted at
        // different milliseconds do not replace each other.
        int notifyId = (int) System.currentTimeMillis();

        Intent wakeIntent = new Intent(context, ScreenWakeActivity.class);
        wakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        wakeIntent.putExtra("is_sos_alert", true);
        wakeIntent.putExtra("sos_name", senderName);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, notifyId, wakeIntent, pendingFlags);

        String safeContent = (content != null) ? content : "有守护对象遭遇危险，请立刻点击查看！";
        String title;
        if (senderName != null && !senderName.trim().isEmpty()) {
            title = "🚨 【" + senderName + "】 正在求助！(点击查看)";
            if (content == null || content.contains("守护对象")) {
                safeContent = "您的守护对象【" + senderName + "】遭遇危险，请立刻点击查看！";
            }
        } else {
            title = "🚨 维加解密：紧急求助！(点击查看)";
        }

        // Unlike the full-screen alarm, this one opens ScreenWakeActivity only when tapped,
        // through its content intent.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "NEBULA_SAFE_CHANNEL_V3")
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setContentTitle(title)
                        .setContentText(safeContent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setContentIntent(contentPendingIntent)
                        .setVibrate(new long[]{0, 500, 200, 500, 200, 800})
                        .setAutoCancel(true);

        NotificationManager mgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) mgr.notify(notifyId, builder.build());
    }
}
