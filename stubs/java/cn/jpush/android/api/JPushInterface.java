// Stand-in for the JPush Android client's API, which no registry serves. The real SDK hands the
// badge number to the vendor's launcher; there is no such launcher here.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void setBadgeNumber(Context context, int number) {}
}
