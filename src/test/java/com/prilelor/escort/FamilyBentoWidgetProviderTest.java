/*
 * Robolectric tests for the family home-screen widget. Each test writes the member list as JSON
 * into NebulaFamilyPrefs, sometimes adding a per-name history store or avatar files in the files
 * directory, then places a widget through the shadow AppWidgetManager and reads the views
 * Robolectric inflates for it. The tests check how each member field is formatted and coloured,
 * the fallback to stored last-known values, and the five-slot quota badge. They also check that
 * slots hide for missing or unparsable data, that the refresh broadcast reaches every placed
 * widget, and that data sent through the main page's JavaScript bridge appears on the widget.
 */
package com.prilelor.escort;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FamilyBentoWidgetProviderTest {
    private Application app;
    private AppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("NebulaFamilyPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns the new widget id; Robolectric's createWidget calls the provider's onUpdate, so the
     * returned view already reflects preferences written before this call.
     */
    private int placeWidget() {
        return shadowOf(widgets).createWidget(FamilyBentoWidgetProvider.class, R.layout.view_family_bento_widget);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Solid-colour bitmap of the given size; the avatar assertions tell a file avatar (64 or 100
     * wide) from the default image, which the tests expect to be 120 wide.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    @Test
    public void placedWidgetShowsEachMember() throws Exception {
        // Three members cover different cases: full data with a long timestamp and a phone number;
        // an empty battery, zero steps and a placeholder address; and an out-of-range battery with
        // no steps or time and the literal text null as the address.
        prefs().edit().putString("family_members_list_json", "["
                + "{\"name\":\"妈妈\",\"battery\":\"15%\",\"steps\":\"3,200\",\"address\":\"📍 人民路 1 号\","
                + "\"time\":\"2026-12-01 08:30:00\",\"phone\":\"13900000000\"},"
                + "{\"name\":\"爸爸\",\"battery\":\"\",\"steps\":\"0\",\"address\":\"暂无位置\",\"time\":\"09:15\"},"
                + "{\"name\":\"奶奶\",\"battery\":\"150\",\"address\":\"null\"}]").commit();
        // Last-known values for the second member, keyed by name in a separate preference file;
        // the assertions expect them to appear in place of that member's own battery, steps,
        // address and time.
        app.getSharedPreferences("nebula_widget_address_history", Context.MODE_PRIVATE).edit()
                .putInt("last_bat_爸爸", 66).putInt("last_steps_爸爸", 880)
                .putString("last_addr_爸爸", "公司").putString("last_time_爸爸", "12-01 07:00").commit();
        // Only index 0 gets an avatar file, so the second slot is expected to fall back to the
        // default image.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "widget_avatar_0.png"))) {
            picture(64, 64).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        View widget = shadowOf(widgets).getViewFor(placeWidget());

        // The badge shows the member count over the five-slot quota.
        assertEquals("我守护的联系人 (3/5)", text(widget, R.id.tv_member_quota_badge));
        assertTrue(text(widget, R.id.tv_sync_time).endsWith("同步"));
        assertEquals("妈妈", text(widget, R.id.tv_name_1));
        assertEquals("⚡ 15%", text(widget, R.id.tv_battery_1));
        // Each battery case expects its own text colour: 15% here, 66% in slot 2, and the
        // unaccepted 150 in slot 3.
        assertEquals(0xFFDC2626, ((TextView) widget.findViewById(R.id.tv_battery_1)).getCurrentTextColor());
        // The thousands separator in "3,200" is expected to be dropped and a step suffix added.
        assertEquals("👣 3200 步", text(widget, R.id.tv_steps_1));
        assertEquals("📍 人民路 1 号", text(widget, R.id.tv_address_1));
        // A full timestamp is expected to be shortened to month-day and hour:minute.
        assertEquals("12-01 08:30", text(widget, R.id.tv_time_1));
        assertEquals(64, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.img_avatar_1)).getDrawable()).getBitmap().getWidth());

        assertEquals("⚡ 66%", text(widget, R.id.tv_battery_2));
        assertEquals(0xFF0284C7, ((TextView) widget.findViewById(R.id.tv_battery_2)).getCurrentTextColor());
        assertEquals("👣 880 步", text(widget, R.id.tv_steps_2));
        assertEquals("📍 公司", text(widget, R.id.tv_address_2));
        assertEquals("12-01 07:00", text(widget, R.id.tv_time_2));
        assertEquals(120, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.img_avatar_2)).getDrawable()).getBitmap().getWidth());

        // 150 is not accepted as a battery level, so dashes are shown, and the literal "null"
        // address is treated as missing.
        assertEquals("⚡ --", text(widget, R.id.tv_battery_3));
        assertEquals(0xFF424242, ((TextView) widget.findViewById(R.id.tv_battery_3)).getCurrentTextColor());
        assertEquals("📍 尚未更新位置信息", text(widget, R.id.tv_address_3));
        // Only three members exist, so slots 4 and 5 must be hidden.
        for (int slot : new int[] {R.id.card_slot_4, R.id.card_slot_5}) {
            assertEquals(View.GONE, widget.findViewById(slot).getVisibility());
        }

        // The call button should open the dialer with the member's number and the title group
        // should open MainActivity; Robolectric records both starts on the application.
        widget.findViewById(R.id.btn_call_1).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13900000000"), dial.getData());
        widget.findViewById(R.id.title_group).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgeCountsUpToFiveAndMalformedDataHidesEverySlot() {
        // Six members: the badge stops at 5/5 and adds the full marker, and slot 5 holds the fifth
        // member.
        prefs().edit().putString("family_members_list_json",
                "[{\"name\":\"a\"},{\"name\":\"b\"},{\"name\":\"c\"},{\"name\":\"d\"},{\"name\":\"e\"},{\"name\":\"f\"}]").commit();
        View full = shadowOf(widgets).getViewFor(placeWidget());
        assertEquals("我守护的联系人 (5/5) · 满额", text(full, R.id.tv_member_quota_badge));
        assertEquals("e", text(full, R.id.tv_name_5));

        // Unparsable JSON must read as an empty list, with a zero count and every slot hidden,
        // rather than an error.
        prefs().edit().putString("family_members_list_json", "{not json").commit();
        View broken = shadowOf(widgets).getViewFor(placeWidget());
        assertEquals("我守护的联系人 (0/5)", text(broken, R.id.tv_member_quota_badge));
        for (int slot : new int[] {R.id.card_slot_1, R.id.card_slot_2, R.id.card_slot_3, R.id.card_slot_4, R.id.card_slot_5}) {
            assertEquals(View.GONE, broken.findViewById(slot).getVisibility());
        }
    }

    @Test
    public void refreshBroadcastRedrawsEveryPlacedWidget() {
        // Both widgets are placed before the data exists, so only the one broadcast can make them
        // show it.
        int first = placeWidget();
        int second = placeWidget();
        // target_time is expected as the sync label, followed by the 同步 suffix.
        prefs().edit().putString("family_members_list_json", "[{\"name\":\"外婆\"}]").putString("target_time", "08:30").commit();

        // idle() lets Robolectric deliver the queued broadcast to the provider before the views
        // are read.
        app.sendBroadcast(new Intent(FamilyBentoWidgetProvider.ACTION_WIDGET_REFRESH).setPackage(app.getPackageName()));
        shadowOf(getMainLooper()).idle();

        for (int id : new int[] {first, second}) {
            View widget = shadowOf(widgets).getViewFor(id);
            assertEquals("外婆", text(widget, R.id.tv_name_1));
            assertEquals("08:30 同步", text(widget, R.id.tv_sync_time));
        }
    }

    @Test
    public void familyListAndPicturesFromThePageAppearOnTheWidget() {
        int widgetId = placeWidget();
        // MainActivity keeps its WebView in a static field; the NebulaBridge interface is fetched
        // from it and called directly, as the page's script would call it.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.NebulaBridge bridge = (MainActivity.NebulaBridge) shadowOf(MainActivity.mWebView).getJavascriptInterface("NebulaBridge");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 200x100 picture; the stored avatar must come out as a 100x100 square.
        picture(200, 100).compress(Bitmap.CompressFormat.PNG, 100, png);

        bridge.saveFamilyMembers("[{\"name\":\"小妹\",\"phone\":\"137\"}]");
        // Sent as a base64 data URL, the form a web page produces; idle() runs any widget update
        // queued on the main looper.
        bridge.saveMemberAvatar(0, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        shadowOf(getMainLooper()).idle();

        Bitmap stored = BitmapFactory.decodeFile(new File(app.getFilesDir(), "widget_avatar_0.png").getAbsolutePath());
        assertEquals(100, stored.getWidth());
        assertEquals(100, stored.getHeight());
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("小妹", text(widget, R.id.tv_name_1));
        assertEquals(100, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.img_avatar_1)).getDrawable()).getBitmap().getWidth());
    }
}
