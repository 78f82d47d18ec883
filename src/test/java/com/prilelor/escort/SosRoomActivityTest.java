/*
 * Drives the SOS video room activity. It checks the page URL built from intent extras, the camera
 * and microphone gate, and joining a TRTC room through the page's JavaScript bridge. It also
 * checks which remote user's video is bound to the single big screen for each role and SOS type,
 * and the page's audio, room-full and closing controls. setUp destroys the shared TRTC instance,
 * so no room state, listener or view binding carries over between tests. Callbacks are fired by
 * hand on the listener the activity registered, and the main looper is idled so that UI work they
 * post has run before the checks.
 */
package com.prilelor.escort;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SosRoomActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this, the shared instance from an earlier test would still be in a room and hold
        // the earlier activity's listener and views.
        TRTCCloud.destroySharedInstance();
    }

    private ActivityController<SosRoomActivity> open(String channel, String role, String sosType) {
        Intent intent = new Intent(app, SosRoomActivity.class)
                .putExtra("CHANNEL_ID", channel).putExtra("ROLE", role).putExtra("SOS_TYPE", sosType);
        return Robolectric.buildActivity(SosRoomActivity.class, intent).setup();
    }

    private static WebView page(SosRoomActivity room) {
        return room.findViewById(R.id.webView);
    }

    private static SosRoomActivity.WebAppInterface bridge(SosRoomActivity room) {
        return (SosRoomActivity.WebAppInterface) shadowOf(page(room)).getJavascriptInterface("NebulaBridge");
    }

    /** Opens the room and joins it through the page's bridge, as sos_rtc_room.html does. */
    private SosRoomActivity join(String userId, String role, String sosType) {
        // Both permissions must be granted before setup; otherwise the room requests them and
        // loads no page.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SosRoomActivity room = open("SOS_1", role, sosType).get();
        // Sends the same JSON keys the page sends: channel, userid, role and sos_type.
        bridge(room).joinRtcChannel("{\"channel\":\"SOS_1\",\"userid\":\"" + userId + "\",\"role\":\"" + role
                + "\",\"sos_type\":\"" + sosType + "\"}");
        shadowOf(getMainLooper()).idle();
        return room;
    }

    private static TRTCCloudListener cloudListener(SosRoomActivity room) {
        // The activity registers itself as listener on the shared instance, so calling this
        // listener stands in for SDK events.
        return TRTCCloud.sharedInstance(room).getListener();
    }

    private static void video(SosRoomActivity room, String userId, boolean available) {
        cloudListener(room).onUserVideoAvailable(userId, available);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void roomPageOpensOnlyWithCameraAndMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The space and slash in the channel are percent-encoded as %20 and %2F in the query
        // string.
        SosRoomActivity room = open("SOS MED/1", "victim", "medical").get();
        assertEquals("file:///android_asset/www/sos_rtc_room.html?channel_id=SOS%20MED%2F1&role=victim&sos_type=medical",
                shadowOf(page(room)).getLastLoadedUrl());
        // Pages loaded from file URLs may not read other files or reach other origins.
        assertFalse(page(room).getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page(room).getSettings().getAllowUniversalAccessFromFileURLs());
        WebViewClient client = shadowOf(page(room)).getWebViewClient();
        // The room asset page stays in the WebView (false), while any other URL, such as an https
        // page, is intercepted (true).
        assertFalse(client.shouldOverrideUrlLoading(page(room), "file:///android_asset/www/sos_rtc_room.html"));
        assertTrue(client.shouldOverrideUrlLoading(page(room), "https://example.com/"));

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SosRoomActivity refused = open("SOS_2", "family", "security").get();
        assertNull(shadowOf(page(refused)).getLastLoadedUrl());
        String[] asked = shadowOf(refused).getLastRequestedPermission().requestedPermissions;
        // One denial out of two is enough: the room shows a toast and finishes. The request code
        // 999 is only the value this test passes back.
        refused.onRequestPermissionsResult(999, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("需要麦克风和摄像头权限才能开启视频求助通道", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        SosRoomActivity granted = open("SOS_3", "family", "security").get();
        // When both permissions are granted, the page loads with the channel in its query.
        granted.onRequestPermissionsResult(999, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(page(granted)).getLastLoadedUrl().contains("channel_id=SOS_3"));
    }

    @Test
    public void joiningStartsPreviewAndMicrophoneAndEntersTheRoom() {
        SosRoomActivity room = join("victim_1", "victim", "security");
        TRTCCloud cloud = TRTCCloud.sharedInstance(room);

        assertTrue(cloud.isInRoom());
        // The room id string comes from the channel, and the user id from the userid field of the
        // joined JSON.
        assertEquals("SOS_1", cloud.getRoomParams().strRoomId);
        assertEquals("victim_1", cloud.getRoomParams().userId);
        assertSame(room.findViewById(R.id.local_video_view), cloud.getLocalPreviewView());
        assertTrue(cloud.isLocalAudioStarted());
        // The participant list is pushed to the page through a javascript: call, first with the
        // local user and again when admin_9 enters.
        String script = shadowOf(page(room)).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("javascript:window.updateRtcParticipants(") && script.contains("victim_1"));

        cloudListener(room).onRemoteUserEnterRoom("admin_9");
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(page(room)).getLastEvaluatedJavascript().contains("admin_9"));
    }

    @Test
    public void securityVictimShowsOnlyTheOfficialHub() {
        SosRoomActivity room = join("victim_1", "victim", "security");
        TRTCCloud cloud = TRTCCloud.sharedInstance(room);
        TXCloudVideoView bigScreen = room.findViewById(R.id.remote_video_view);
        // Security SOS, victim side: a family user's video stays muted and unbound. admin_1 and
        // then city_police_2 each take the big screen, and the newer one unbinds the older.
        for (String user : new String[] {"family_1", "admin_1", "city_police_2"}) cloudListener(room).onRemoteUserEnterRoom(user);

        video(room, "family_1", true);
        assertTrue(cloud.isRemoteVideoMuted("family_1"));
        assertNull(cloud.getRemoteView("family_1"));
        video(room, "admin_1", true);
        assertSame(bigScreen, cloud.getRemoteView("admin_1"));
        video(room, "city_police_2", true);
        assertSame(bigScreen, cloud.getRemoteView("city_police_2"));
        assertNull(cloud.getRemoteView("admin_1"));

        // When the big-screen holder leaves, the earlier official user is bound again, and the
        // family user still is not.
        cloudListener(room).onRemoteUserLeaveRoom("city_police_2", 0);
        assertSame(bigScreen, cloud.getRemoteView("admin_1"));
        assertNull(cloud.getRemoteView("family_1"));
    }

    @Test
    public void medicalVictimAndResponderPickTheirBigScreen() {
        // Medical SOS, victim side: the first family user takes the big screen and a second does
        // not replace it, but agent_3 does. When agent_3's video stops, one of the family users
        // gets it back, and the test accepts either.
        SosRoomActivity victim = join("victim_1", "victim", "medical");
        TRTCCloud cloud = TRTCCloud.sharedInstance(victim);
        TXCloudVideoView bigScreen = victim.findViewById(R.id.remote_video_view);
        for (String user : new String[] {"family_1", "family_2", "agent_3"}) cloudListener(victim).onRemoteUserEnterRoom(user);

        video(victim, "family_1", true);
        assertSame(bigScreen, cloud.getRemoteView("family_1"));
        video(victim, "family_2", true);
        assertNull(cloud.getRemoteView("family_2"));
        video(victim, "agent_3", true);
        assertSame(bigScreen, cloud.getRemoteView("agent_3"));
        video(victim, "agent_3", false);
        assertNull(cloud.getRemoteView("agent_3"));
        assertTrue(cloud.getRemoteView("family_1") == bigScreen || cloud.getRemoteView("family_2") == bigScreen);

        // A fresh instance is needed before the second activity joins, or it would share the first
        // room's state.
        TRTCCloud.destroySharedInstance();
        SosRoomActivity responder = join("family_5", "family", "security");
        TRTCCloud responderCloud = TRTCCloud.sharedInstance(responder);
        cloudListener(responder).onRemoteUserEnterRoom("victim_8");
        // A family responder leaves other family video unbound and shows only the victim,
        // unbinding it again when its video stops.
        video(responder, "family_6", true);
        assertNull(responderCloud.getRemoteView("family_6"));
        video(responder, "victim_8", true);
        assertSame(responder.findViewById(R.id.remote_video_view), responderCloud.getRemoteView("victim_8"));
        video(responder, "victim_8", false);
        assertNull(responderCloud.getRemoteView("victim_8"));
    }

    @Test
    public void pageControlsMicrophoneSpeakerRoomFullAndClosing() {
        // No extras are given, and the join JSON has only channel and userid, so the controls are
        // checked without a role or SOS type.
        ActivityController<SosRoomActivity> controller = Robolectric.buildActivity(SosRoomActivity.class,
                new Intent(app, SosRoomActivity.class));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SosRoomActivity room = controller.setup().get();
        SosRoomActivity.WebAppInterface bridge = bridge(room);
        bridge.joinRtcChannel("{\"channel\":\"SOS_1\",\"userid\":\"family_1\"}");
        TRTCCloud cloud = TRTCCloud.sharedInstance(room);

        bridge.muteLocalMic(true);
        assertTrue(cloud.isLocalAudioMuted());
        bridge.enableSpeakerphone(false);
        // false routes audio to the earpiece and true to the speaker.
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud.getAudioRoute());
        bridge.enableSpeakerphone(true);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud.getAudioRoute());

        // A room-full signal from the page shows a toast and finishes the activity.
        bridge.roomIsFullAndClose();
        assertEquals("当前救援通道运力已满，感谢您的响应！", ShadowToast.getTextOfLatestToast());
        assertTrue(room.isFinishing());
        // Tearing down the activity leaves the room, stops local audio and releases the preview
        // view.
        controller.pause().stop().destroy();
        assertFalse(cloud.isInRoom());
        assertFalse(cloud.isLocalAudioStarted());
        assertNull(cloud.getLocalPreviewView());
    }
}
