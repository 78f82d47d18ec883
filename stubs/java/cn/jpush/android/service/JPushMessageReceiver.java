// Stand-in for the JPush Android client's receiver base class, which no registry serves. The SDK
// calls these methods when a message arrives or a notification arrives or is tapped; a run plays
// the SDK's part by calling them itself.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}

    public void onMessage(Context context, CustomMessage customMessage) {}

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {}

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {}
}
