// Stand-in for the TRTC SDK's event listener. The cloud calls these; a run plays the cloud's part
// by calling them on the listener that the app handed to TRTCCloud.
package com.tencent.trtc;

public abstract class TRTCCloudListener {
    public void onEnterRoom(long result) {}

    public void onRemoteUserEnterRoom(String userId) {}

    public void onRemoteUserLeaveRoom(String userId, int reason) {}

    public void onUserVideoAvailable(String userId, boolean available) {}
}
