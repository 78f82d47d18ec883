// Stand-in for the JPush Android client's notification message, which no registry serves.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationContent;
    public String notificationExtras;
}
