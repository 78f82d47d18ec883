/*
 * Robolectric tests for how the app's activities hand off to each other around the main WebView
 * page: app launch, the emergency countdown, leaving the SOS room, tapped push notifications, the
 * JavaScript bridge, and the register page's picture picker. Most checks read the URL that
 * MainActivity last loaded into its static mWebView, because routes and values reach the page as
 * query parameters. Others read the next activity a screen started, as Robolectric's shadows
 * record it. Activities are built with buildActivity(...).setup(), and the main looper is idled or
 * moved forward so posted work and timers run.
 */
package com.prilelor.escort;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.NotificationMessage;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Reads the static field, so the result belongs to whichever MainActivity was set up most
     * recently in the test.
     */
    private static String loadedUrl() {
        return shadowOf(MainActivity.mWebView).getLastLoadedUrl();
    }

    @Test
    public void appStartsOnIndexPageAndAsksForPermissionsOnce() {
        Intent launch = launchIntent();
        // The launcher intent for the package must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();

        assertEquals("file:///android_asset/www/index.html", loadedUrl());
        assertNotNull(shadowOf(MainActivity.mWebView).getJavascriptInterface("NebulaBridge"));
        // Returning true for an outside https address means the WebView does not load it itself.
        assertTrue(shadowOf(MainActivity.mWebView).getWebViewClient().shouldOverrideUrlLoading(MainActivity.mWebView, "https://example.com/"));
        // containsAll lets the request include more permissions than these five.
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).containsAll(java.util.Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)));

        // Destroying the activity is expected to clear the static WebView reference to null.
        controller.pause().stop().destroy();
        assertNull(MainActivity.mWebView);
    }

    @Test
    public void countdownEndsOnMainActivityWithFastSos() {
        // The countdown is expected to start MainActivity and finish once three seconds pass,
        // carrying the fast_sos action and sos_type into the page's query string.
        Intent alarm = new Intent(app, EmergencyCountdownActivity.class).putExtra("sos_type", "medical");
        EmergencyCountdownActivity countdown = Robolectric.buildActivity(EmergencyCountdownActivity.class, alarm).setup().get();
        // idleFor moves the paused looper clock forward, so the countdown's delayed work runs
        // without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(countdown).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(countdown.isFinishing());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        assertEquals("file:///android_asset/www/index.html?nebula_action=fast_sos&sos_type=medical", loadedUrl());
    }

    @Test
    public void cancelledCountdownStartsNothing() {
        EmergencyCountdownActivity countdown = Robolectric.buildActivity(EmergencyCountdownActivity.class,
                new Intent(app, EmergencyCountdownActivity.class)).setup().get();
        // After cancelling, idling for five seconds (longer than the three that end the countdown)
        // shows the timer no longer fires.
        TestViews.find(countdown.getWindow().getDecorView(), Button.class, "立即取消").performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(countdown.isFinishing());
        assertNull(shadowOf(countdown).getNextStartedActivity());
    }

    @Test
    public void leavingTheSosRoomReturnsToTheMessagesPage() {
        // MainActivity is already running, so the room's return intent can be handed to it with
        // newIntent, as CLEAR_TOP plus SINGLE_TOP would on a device.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SosRoomActivity room = Robolectric.buildActivity(SosRoomActivity.class,
                new Intent(app, SosRoomActivity.class).putExtra("CHANNEL_ID", "SOS_1")).setup().get();
        // leaveChannel is called on the room page's bridge, as the room's script would call it.
        WebView roomPage = room.findViewById(R.id.webView);
        ((SosRoomActivity.WebAppInterface) shadowOf(roomPage).getJavascriptInterface("NebulaBridge")).leaveChannel();
        shadowOf(getMainLooper()).idle();

        Intent back = shadowOf(room).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // getFlags must equal exactly these two flags, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        // The existing activity must load the messages page when it receives the new intent.
        main.newIntent(back);
        assertEquals("file:///android_asset/www/messages.html", loadedUrl());
    }

    @Test
    public void tappedSosPushReachesThePageWithItsRouteValuesAndAlert() {
        // A tapped SOS push must start MainActivity, whose URL carries channel_id, sos_type, an
        // is_sos_alert flag and the raw extras JSON.
        NotificationMessage message = new NotificationMessage();
        message.notificationContent = "守护对象正在求助";
        message.notificationExtras = "{\"type\":\"sos_alert\",\"channel_id\":\"SOS_42\",\"sos_type\":\"medical\"}";
        new MyPushReceiver().onNotifyMessageOpened(app, message);

        Intent opened = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        Uri url = Uri.parse(loadedUrl());
        assertEquals("/android_asset/www/index.html", url.getPath());
        assertEquals("SOS_42", url.getQueryParameter("channel_id"));
        assertEquals("medical", url.getQueryParameter("sos_type"));
        assertEquals("true", url.getQueryParameter("is_sos_alert"));
        // getQueryParameter decodes the value, so the extras must survive URL encoding unchanged.
        assertEquals(message.notificationExtras, url.getQueryParameter("push_extras"));

        // onPageFinished is called by hand because Robolectric's WebView only records loads; the
        // page is then expected to receive the notification text through
        // window.onNativeSosReceived.
        shadowOf(MainActivity.mWebView).getWebViewClient().onPageFinished(MainActivity.mWebView, loadedUrl());
        String script = shadowOf(MainActivity.mWebView).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.onNativeSosReceived("));
        assertTrue(script.contains("守护对象正在求助"));
    }

    @Test
    public void bridgeOpensTheRoomTheRecorderAndTheRegisterPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        MainActivity.NebulaBridge bridge = (MainActivity.NebulaBridge) shadowOf(MainActivity.mWebView).getJavascriptInterface("NebulaBridge");

        // Each bridge call must start its activity with the arguments as extras: channel, role and
        // SOS type for the room, then token and vault flag for the recorder, then no extras for
        // the register page.
        bridge.openSosRoom("SOS_7", "victim", "security");
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(SosRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("SOS_7", room.getStringExtra("CHANNEL_ID"));
        assertEquals("victim", room.getStringExtra("ROLE"));
        assertEquals("security", room.getStringExtra("SOS_TYPE"));

        bridge.openEvidenceRecorder("token-1", true);
        Intent recorder = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomCaptureActivity.class.getName(), recorder.getComponent().getClassName());
        assertEquals("token-1", recorder.getStringExtra("user_token"));
        assertTrue(recorder.getBooleanExtra("is_vault_record", false));

        bridge.openRegister();
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The bridge is only typed as Object here, so openNativeGallery is found and invoked by name;
     * setAccessible lifts the language access check for that call.
     */
    private static void callGallery(WebView page) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("NebulaBridge");
        java.lang.reflect.Method open = bridge.getClass().getMethod("openNativeGallery");
        open.setAccessible(true);
        open.invoke(bridge);
    }

    /**
     * Checks that the register page loaded the login form, triggers the gallery through its bridge
     * and checks the pick targets external images, then returns the chosen result. The bytes are
     * registered under a fixed content URI only when given; with null the URI is never registered,
     * so reading it is expected to fail.
     */
    private RegisterActivity pickPicture(int resultCode, byte[] picture) throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The page's WebView is taken as the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) register.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/www/login_form.html", shadowOf(page).getLastLoadedUrl());
        callGallery(page);
        Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        if (picture != null) shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
        shadowOf(register).receiveResult(pick, resultCode, new Intent().setData(picked));
        shadowOf(getMainLooper()).idle();
        return register;
    }

    private static String lastScript(RegisterActivity register) {
        WebView page = (WebView) ((ViewGroup) register.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void registerPageGetsThePickedPictureAsJpegDataUrl() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        String script = lastScript(pickPicture(Activity.RESULT_OK, png.toByteArray()));
        // The PNG must be re-encoded as JPEG: "/9j/" is how the JPEG start-of-image bytes appear
        // in base64.
        assertTrue(script, script.startsWith("javascript:receiveAvatarFromNative('data:image/jpeg;base64,/9j/"));
    }

    @Test
    public void cancelledOrUnreadablePickSendsNothing() throws Exception {
        // A cancelled pick must not call the page at all.
        assertNull(lastScript(pickPicture(Activity.RESULT_CANCELED, null)));

        RegisterActivity unreadable = pickPicture(Activity.RESULT_OK, null);
        assertNull(lastScript(unreadable));
        // A picture that cannot be read must not reach the page, and the 读取图片异常 toast must be
        // shown instead.
        assertEquals("读取图片异常", ShadowToast.getTextOfLatestToast());
    }
}
