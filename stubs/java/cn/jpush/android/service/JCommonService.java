// Stand-in for the JPush Android client's common service, which no registry serves. The SDK's
// push core runs in it; here it only lets the app's subclass be declared and started.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
