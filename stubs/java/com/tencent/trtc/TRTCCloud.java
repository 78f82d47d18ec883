// Stand-in for the TRTC SDK's engine, whose native code (libliteavsdk.so) cannot load on a JVM.
// It keeps what the app asked of it and the listener it was given, so that a run can play the
// cloud's part through that listener and read back what the app did.
package com.tencent.trtc;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records each call in its fields for the getters to read back; unlike the SDK, it opens no
 * connection, camera, microphone or renderer.
 */
public class TRTCCloud {
    private static TRTCCloud sharedInstance;

    private TRTCCloudListener listener;
    private TRTCCloudDef.TRTCParams roomParams;
    private TRTCCloudDef.TRTCNetworkQosParam networkQosParam;
    private boolean inRoom;
    private TXCloudVideoView localPreviewView;
    private boolean localAudioStarted;
    private boolean localAudioMuted;
    private boolean localVideoMuted;
    private int audioRoute = TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER;
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private final Set<String> mutedRemoteVideo = new HashSet<>();

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new TRTCCloud();
        return sharedInstance;
    }

    /**
     * Only drops the held instance, so the next sharedInstance call builds a new one; the SDK also
     * releases its engine here.
     */
    public static synchronized void destroySharedInstance() {
        sharedInstance = null;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, this never calls the listener's onEnterRoom and ignores the scene argument.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        roomParams = params;
        inRoom = true;
    }

    public void exitRoom() {
        inRoom = false;
        remoteViews.clear();
    }

    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
        networkQosParam = param;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        localPreviewView = view;
    }

    public void stopLocalPreview() {
        localPreviewView = null;
    }

    public void muteLocalVideo(boolean mute) {
        localVideoMuted = mute;
    }

    public void startLocalAudio(int quality) {
        localAudioStarted = true;
    }

    public void stopLocalAudio() {
        localAudioStarted = false;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId);
    }

    public void muteRemoteVideoStream(String userId, boolean mute) {
        if (mute) mutedRemoteVideo.add(userId);
        else mutedRemoteVideo.remove(userId);
    }

    public TRTCCloudListener getListener() {
        return listener;
    }

    public TRTCCloudDef.TRTCParams getRoomParams() {
        return roomParams;
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public TXCloudVideoView getLocalPreviewView() {
        return localPreviewView;
    }

    public boolean isLocalAudioStarted() {
        return localAudioStarted;
    }

    public boolean isLocalAudioMuted() {
        return localAudioMuted;
    }

    public int getAudioRoute() {
        return audioRoute;
    }

    public TXCloudVideoView getRemoteView(String userId) {
        return remoteViews.get(userId);
    }

    public boolean isRemoteVideoMuted(String userId) {
        return mutedRemoteVideo.contains(userId);
    }
}
