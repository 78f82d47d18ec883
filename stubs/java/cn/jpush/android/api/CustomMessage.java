// Stand-in for the JPush Android client's pass-through message, which no registry serves.
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    public String extra;
}
