/*
 * Renders a home-screen widget that shows up to five family members from a JSON list kept in
 * shared preferences. Both onUpdate and onReceive pass each widget id to the static
 * updateAppWidget. That method rebuilds the whole RemoteViews each time: sync-time header,
 * tap-to-open title, quota badge, then the five card slots. Battery, steps, address and time are
 * cached per member in a second preferences file, so a missing or placeholder value falls back to
 * the last good one. Avatars come from per-slot PNG files in app storage, or else from a drawn
 * initial tile; the crop and rounding helpers are separate public utilities.
 */
package com.prilelor.escort;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyBentoWidgetProvider extends AppWidgetProvider {
    /**
     * Sending a broadcast with this action to the provider redraws every instance of the widget,
     * because onReceive looks up all bound ids itself.
     */
    public static final String ACTION_WIDGET_REFRESH = "com.prilelor.escort.ACTION_WIDGET_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets its own full rebuild; the only thing shared between iterations is what
        // updateAppWidget reads from and writes to preferences.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts first, such as routing an update
        // that carries ids to onUpdate. For ACTION_APPWIDGET_UPDATE the block below then rebuilds
        // every bound widget as well.
        super.onReceive(context, intent);
        if (intent != null && (ACTION_WIDGET_REFRESH.equals(intent.getAction()) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, FamilyBentoWidgetProvider.class);
            // The refresh action carries no ids, so all ids bound to this provider are fetched
            // from the manager.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            if (appWidgetIds != null) {
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }
        }
    }

    /**
     * Reads everything from the two preference files, so calls in any order give the same view for
     * the same stored data. Nothing from an earlier render carries over, because a new RemoteViews
     * replaces the old one.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_family_bento_widget);
        SharedPreferences prefs = context.getSharedPreferences("NebulaFamilyPrefs", Context.MODE_PRIVATE);
        
        // 1. 顶部同步时间
        String defaultTime = new SimpleDateFormat("HH:mm 同步", Locale.CHINA).format(new Date());
        // A stored target_time takes precedence over the clock; the default is the current time,
        // as in "14:05 同步".
        String targetTime = prefs.getString("target_time", defaultTime);
        // The suffix is added only once: a stored "14:05" becomes "14:05 同步", and a value already
        // ending in it is kept as is.
        if (targetTime != null && !targetTime.endsWith("同步")) {
            targetTime += " 同步";
        }
        views.setTextViewText(R.id.tv_sync_time, targetTime != null ? targetTime : defaultTime);

        // 2. 点击标题栏返回 App
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // When the package manager has no launcher entry, the main activity is named explicitly so
        // the title tap still opens the app.
        if (launchIntent == null) {
            launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName(context.getPackageName(), "com.prilelor.escort.MainActivity"));
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every widget instance share this one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.title_group, pendingIntent);

        // 3. 配额 Badge 提取
        String membersJson = prefs.getString("family_members_list_json", "[]");
        JSONArray membersArray;
        try {
            // Malformed JSON counts as an empty list, so all five slots are hidden instead of the
            // update failing.
            membersArray = new JSONArray(membersJson);
        } catch (Exception e) {
            membersArray = new JSONArray();
        }
        
        // The badge count is capped at five: seven entries show "(5/5) · 满额", three show "(3/5)".
        int memberCount = Math.min(5, membersArray.length());
        if (memberCount >= 5) {
            views.setTextViewText(R.id.tv_member_quota_badge, "我守护的联系人 (5/5) · 满额");
        } else {
            views.setTextViewText(R.id.tv_member_quota_badge, "我守护的联系人 (" + memberCount + "/5)");
        }

        // 4. 动态填充 5 个家人卡槽
        int[] cards = {R.id.card_slot_1, R.id.card_slot_2, R.id.card_slot_3, R.id.card_slot_4, R.id.card_slot_5};
        // These are parallel arrays indexed by slot, so entry i of each belongs to card i and all
        // of them must keep the same order.
        int[] nameIds = {R.id.tv_name_1, R.id.tv_name_2, R.id.tv_name_3, R.id.tv_name_4, R.id.tv_name_5};
        int[] batIds = {R.id.tv_battery_1, R.id.tv_battery_2, R.id.tv_battery_3, R.id.tv_battery_4, R.id.tv_battery_5};
        int[] stepIds = {R.id.tv_steps_1, R.id.tv_steps_2, R.id.tv_steps_3, R.id.tv_steps_4, R.id.tv_steps_5};
        int[] addrIds = {R.id.tv_address_1, R.id.tv_address_2, R.id.tv_address_3, R.id.tv_address_4, R.id.tv_address_5};
        int[] timeIds = {R.id.tv_time_1, R.id.tv_time_2, R.id.tv_time_3, R.id.tv_time_4, R.id.tv_time_5};
        int[] callIds = {R.id.btn_call_1, R.id.btn_call_2, R.id.btn_call_3, R.id.btn_call_4, R.id.btn_call_5};
        int[] imgIds = {R.id.img_avatar_1, R.id.img_avatar_2, R.id.img_avatar_3, R.id.img_avatar_4, R.id.img_avatar_5};

        // Slot i shows member i, so only the first five list entries are ever displayed. Slots
        // past the end of the list are hidden.
        for (int i = 0; i < 5; i++) {
            if (i < membersArray.length()) {
                try {
                    JSONObject member = membersArray.getJSONObject(i);
                    String name = member.optString("name", "家人");
                    
                    // 依次尝试多个字段提取电量
                    String batStr = member.optString("battery", "");
                    // Battery is taken from battery, then battery_level, then power; the first
                    // non-empty field wins.
                    if (batStr.isEmpty()) batStr = member.optString("battery_level", "");
                    if (batStr.isEmpty()) batStr = member.optString("power", "");
                    
                    // Only digits are kept, so "85%" becomes "85". A value with no digits becomes
                    // empty and is treated as unknown.
                    String batValClean = batStr.replaceAll("[^0-9]", "");
                    String stepStr = member.optString("steps", "0");
                    String address = member.optString("address", "");
                    String phoneStr = member.optString("phone", "");

                    // 显示当前卡槽
                    views.setViewVisibility(cards[i], android.view.View.VISIBLE);

                    // 填充文本
                    views.setTextViewText(nameIds[i], name);
                    
                    // 持久化历史缓存，新数据缺失时回退
                    String targetKey = member.optString("id", member.optString("user_id", member.optString("phone", name)));
                    // The cache identity falls back from id to user_id to phone to name. Members
                    // sharing a name and lacking the other fields therefore share cached values.
                    SharedPreferences widgetPrefs = context.getSharedPreferences("nebula_widget_address_history", Context.MODE_PRIVATE);
                    String addrKey = "last_addr_" + targetKey;
                    String timeKey = "last_time_" + targetKey;
                    String batKey = "last_bat_" + targetKey;
                    String stepsKey = "last_steps_" + targetKey;

                    int displayBat = -1;
                    if (!batValClean.isEmpty()) {
                        try { displayBat = Integer.parseInt(batValClean); } catch (Exception e) {}
                    }
                    // Only 1–100 counts as a reading; 0, out-of-range or unparsable values use the
                    // cache, and with no cached level it shows as unknown. Digit strings too long
                    // for an int make parseInt throw, which leaves -1.
                    if (displayBat > 0 && displayBat <= 100) {
                        // apply writes asynchronously, so the cached level is available to later
                        // renders without blocking this one.
                        widgetPrefs.edit().putInt(batKey, displayBat).apply();
                    } else {
                        int cachedBat = widgetPrefs.getInt(batKey, -1);
                        if (cachedBat > 0 && cachedBat <= 100) {
                            displayBat = cachedBat;
                        } else {
                            displayBat = -1;
                        }
                    }

                    // Colour bands: unknown is grey, 1–20 is red, 21–100 is blue. For example, 20
                    // shows red and 21 shows blue.
                    if (displayBat < 0) {
                        views.setTextColor(batIds[i], 0xFF424242); // 灰色：电量未知
                    } else if (displayBat <= 20) {
                        views.setTextColor(batIds[i], 0xFFDC2626); // 红色告警
                    } else {
                        views.setTextColor(batIds[i], 0xFF0284C7); // 蓝色
                    }
                    views.setTextViewText(batIds[i], displayBat < 0 ? "⚡ --" : "⚡ " + displayBat + "%");

                    int displaySteps = 0;
                    // An empty or too-long digit string makes parseInt throw and leaves 0. Like an
                    // explicit 0, that shows the last cached positive count, or 0 when none is
                    // stored.
                    try { displaySteps = Integer.parseInt(stepStr.replaceAll("[^0-9]", "")); } catch (Exception e) {}
                    if (displaySteps > 0) {
                        widgetPrefs.edit().putInt(stepsKey, displaySteps).apply();
                    } else {
                        displaySteps = widgetPrefs.getInt(stepsKey, 0);
                    }
                    views.setTextViewText(stepIds[i], "👣 " + displaySteps + " 步");

                    // 解析时间，统一为 MM-dd HH:mm
                    String time = member.optString("time", "");
                    // Time falls back from time to location_time to updated_at.
                    if (time.isEmpty()) time = member.optString("location_time", member.optString("updated_at", ""));
                    if (time.endsWith("同步")) {
                        time = time.replace("同步", "").trim();
                    }
                    // A full "yyyy-MM-dd HH:mm:ss" value drops the first five characters of the
                    // date and keeps the first five of the clock, giving "MM-dd HH:mm". If
                    // splitting or substring fails, the raw string is kept.
                    if (time.length() >= 16 && time.contains("-") && time.contains(" ")) {
                        try {
                            String[] parts = time.split(" ");
                            String datePart = parts[0].length() >= 10 ? parts[0].substring(5) : parts[0]; // MM-dd
                            String timePart = parts[1].substring(0, 5); // HH:mm
                            time = datePart + " " + timePart;
                        } catch (Exception e) {}
                    } else if (time.length() == 5 && time.contains(":")) {
                        String todayDate = new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date());
                        time = todayDate + " " + time;
                    } else if (time.isEmpty()) {
                        // With no time at all, the current moment is shown.
                        time = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
                    }

                    // 清洗地址，去除图标以及开头的空白和问号
                    String displayAddr = address.replace("📍", "").replaceAll("^[\\s\\?]+", "").trim();
                    // The parsed time is used unless an address fallback supplies a cached time
                    // below.
                    String displayTime = time;
                    // These placeholder texts count as having no address. A real address
                    // overwrites both the cached address and its time, so the two always stay
                    // paired.
                    if (displayAddr.isEmpty() || displayAddr.equalsIgnoreCase("null") || 
                        displayAddr.contains("尚未更新") || displayAddr.contains("暂无位置") || 
                        displayAddr.contains("正在同步") || displayAddr.contains("已接入智能预警")) {
                        String cachedAddr = widgetPrefs.getString(addrKey, "");
                        String cachedTime = widgetPrefs.getString(timeKey, "");
                        if (!cachedAddr.isEmpty()) {
                            displayAddr = cachedAddr;
                            if (!cachedTime.isEmpty()) {
                                displayTime = cachedTime;
                            }
                        } else {
                            // The placeholder is shown but not cached, so a later real address
                            // still replaces it.
                            displayAddr = "尚未更新位置信息";
                        }
                    } else {
                        widgetPrefs.edit().putString(addrKey, displayAddr).putString(timeKey, displayTime).apply();
                    }

                    views.setTextViewText(addrIds[i], "📍 " + displayAddr);
                    views.setTextViewText(timeIds[i], displayTime);

                    // 加载已缓存的头像，缺失时生成首字头像
                    File imgFile = new File(context.getFilesDir(), "widget_avatar_" + i + ".png");
                    // The avatar file is chosen by slot index, not by member, so the image follows
                    // the position in the list.
                    if (imgFile.exists()) {
                        // decodeFile returns null for an unreadable image, which also falls back
                        // to the initial tile.
                        Bitmap avatarBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        if (avatarBitmap != null) {
                            views.setImageViewBitmap(imgIds[i], avatarBitmap);
                        } else {
                            views.setImageViewBitmap(imgIds[i], createInitialsAvatar(name));
                        }
                    } else {
                        views.setImageViewBitmap(imgIds[i], createInitialsAvatar(name));
                    }

                    // 一键拨号呼叫家人
                    if (!phoneStr.isEmpty()) {
                        // With no phone number, the call button gets no click intent in this
                        // render.
                        Uri dialUri = Uri.parse("tel:" + phoneStr);
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, dialUri);
                        // A request code of 100 plus the slot keeps each dial intent apart from
                        // the others and from the title's code 0.
                        PendingIntent dialPendingIntent = PendingIntent.getActivity(context, 100 + i, dialIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        views.setOnClickPendingIntent(callIds[i], dialPendingIntent);
                    }

                } catch (Exception e) {
                    // 解析异常时隐藏卡槽
                    views.setViewVisibility(cards[i], android.view.View.GONE);
                }
            } else {
                // 没有对应的家人，隐藏卡槽
                views.setViewVisibility(cards[i], android.view.View.GONE);
            }
        }

        // 5. 提交所有更新到小部件管理器
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Returns the largest centred square. For 200×100, x = 50, y = 0 and the side is 100. A square
     * input is returned as the same object, and null stays null.
     */
    public static Bitmap cropCenterSquare(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == height) return bitmap;
        int min = Math.min(width, height);
        int x = (width - min) / 2;
        int y = (height - min) / 2;
        return Bitmap.createBitmap(bitmap, x, y, min, min);
    }

    /**
     * Draws an opaque rounded rectangle, then draws the source with SRC_IN, so source pixels are
     * kept only inside that shape and the corners stay transparent. The output keeps the input
     * size, and radius is in pixels.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        if (bitmap == null) return null;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static Bitmap createInitialsAvatar(String name) {
        // This is a fixed 120-pixel tile; the corner radius of 24 and text size of 52 are chosen
        // relative to it.
        int size = 120;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 圆角矩形做底
        paint.setColor(0xFF23364C);
        canvas.drawRoundRect(new RectF(0, 0, size, size), 24f, 24f, paint);

        // Takes the first UTF-16 char of the trimmed name; a null or blank name uses "家".
        String initial = (name != null && !name.trim().isEmpty()) ? name.trim().substring(0, 1) : "家";
        paint.setColor(0xFFFFFFFF); // 白色
        paint.setTextSize(52);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Font top is negative and bottom is positive, so subtracting their mean centres the glyph
        // box on 60. For example, top -50 and bottom 14 give a baseline of 60 + 18 = 78.
        float baseline = size / 2f - (fontMetrics.bottom + fontMetrics.top) / 2f;
        canvas.drawText(initial, size / 2f, baseline, paint);

        return bitmap;
    }
}
