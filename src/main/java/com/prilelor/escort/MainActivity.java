/*
 * Hosts the app's web pages in a WebView and exposes NebulaBridge so page script can open native
 * screens, save family data for the widget, switch detector modes and query permission rules.
 * onCreate sets up the WebView, the alarm notification channel, the remote rules fetch, and a
 * crash detector whose alarm opens a medical countdown. It also requests permissions and starts
 * GPS speed updates, then loads the page the intent names, and a new intent reloads the page the
 * same way. The static fields publish the current WebView and detector to other classes, and
 * onDestroy clears them only if they still point at this instance.
 */
package com.prilelor.escort;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Launch page: a WebView over assets/www with NebulaBridge. The values that callers put in the
 * intent reach the page as URL query parameters. While it lives it holds its WebView in mWebView
 * for the push receiver and its crash detector in mCrashDetector for the countdown's cancel.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate to the newest instance's WebView and reset to null when that instance is
     * destroyed, so readers must allow for null.
     */
    public static WebView mWebView;
    // 倒计时页的取消经由它通知正在运行的检测器
    public static CrashDetector mCrashDetector;

    /**
     * onRequestPermissionsResult checks this code so that only this screen's own request restarts
     * detection.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    // 调用方放入 intent 的交接参数，原样带给页面
    private static final String[] HANDOFF_KEYS = {"nebula_action", "sos_type", "route_to", "broadcast_id",
            "clue_id", "rel_id", "channel_id", "push_extras"};

    private WebView webView;
    private CrashDetector crashDetector;
    private LocationManager locationManager;
    /**
     * Passes GPS speed and accuracy to the detector. It is registered in startSpeedUpdates, which
     * runs after onCreate has assigned crashDetector, and it is removed in onDestroy.
     */
    private final LocationListener speedListener =
            location -> crashDetector.updateSpeed(location.getSpeed(), location.getAccuracy());
    // is_sos_alert 时待页面加载完成后交给 window.onNativeSosReceived 的告警
    private String pendingSosPayload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 挂着原生桥的页面只在 assets 内跳转
        webView.setWebViewClient(new AssetPagesWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The payload is delivered once, on the first page finish after loadPage; clearing
                // it stops later navigations from firing the same alert again. JSONObject.quote
                // turns the text into a quoted, escaped string literal, so the page receives it as
                // one string argument.
                if (pendingSosPayload != null) {
                    view.evaluateJavascript("if(typeof window.onNativeSosReceived === 'function'){ "
                            + "window.onNativeSosReceived(" + JSONObject.quote(pendingSosPayload) + "); }", null);
                    pendingSosPayload = null;
                }
            }
        });
        // WebView exposes a JavaScript interface only to pages loaded after it is added, so this
        // must come before loadPage.
        webView.addJavascriptInterface(new NebulaBridge(), "NebulaBridge");
        mWebView = webView;

        createAlarmChannel();
        // The fetch is started asynchronously, so onCreate does not wait for the rules.
        PermissionRuleManager.getInstance(this).fetchRemoteRulesAsync();

        // 检测到事故或呼救口令时进入 3 秒可取消的医疗求助倒计时
        Context appContext = getApplicationContext();
        // The callback starts the countdown through the application context with NEW_TASK, so it
        // does not depend on this activity being in front. The alarm message is not used, and the
        // type is always medical.
        crashDetector = new CrashDetector(this, message -> {
            Intent countdown = new Intent(appContext, EmergencyCountdownActivity.class);
            countdown.putExtra("sos_type", "medical");
            countdown.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(countdown);
        });
        crashDetector.start();
        mCrashDetector = crashDetector;

        // Permissions are requested only on a fresh start; a restored or recreated activity does
        // not ask again.
        if (savedInstanceState == null) requestAppPermissions();
        // This does nothing until fine location is granted; a grant given later starts the updates
        // from onRequestPermissionsResult.
        startSpeedUpdates();

        loadPage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadPage(intent);
    }

    private void loadPage(Intent intent) {
        String page = intent.getStringExtra("open_url");
        Uri.Builder url = Uri.parse("file:///android_asset/www/" + (page != null ? page : "index.html")).buildUpon();
        for (String key : HANDOFF_KEYS) {
            String value = intent.getStringExtra(key);
            if (value != null) url.appendQueryParameter(key, value);
        }
        // Cleared on every load so a payload from an earlier intent is not delivered with a page
        // that was not opened as an alert.
        pendingSosPayload = null;
        if (intent.getBooleanExtra("is_sos_alert", false)) {
            url.appendQueryParameter("is_sos_alert", "true");
            // If NebulaPush holds no pending_content, the page still gets is_sos_alert=true in its
            // URL, but onNativeSosReceived is not called.
            pendingSosPayload = getSharedPreferences("NebulaPush", MODE_PRIVATE).getString("pending_content", null);
        }
        webView.loadUrl(url.build().toString());
    }

    private void createAlarmChannel() {
        // Notification channels exist only from API 26, so below that level this method does
        // nothing.
        if (Build.VERSION.SDK_INT < 26) return;
        // The channel id is fixed. Creating a channel whose id already exists does not change its
        // importance, so this call only takes full effect the first time.
        NotificationChannel channel = new NotificationChannel("NEBULA_SAFE_CHANNEL_V3", "紧急求助警报",
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private void requestAppPermissions() {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.CAMERA);
        wanted.add(Manifest.permission.RECORD_AUDIO);
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29 and POST_NOTIFICATIONS
        // only from API 33, so each is requested only on those levels.
        if (Build.VERSION.SDK_INT >= 29) wanted.add(Manifest.permission.ACTIVITY_RECOGNITION);
        if (Build.VERSION.SDK_INT >= 33) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already granted nothing is requested, and onRequestPermissionsResult
        // is not called.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) return;
        // The step sensor is registered only at start, so a new grant restarts detection.
        crashDetector.stop();
        crashDetector.start();
        // If the speed listener is already registered, requestLocationUpdates with the same
        // listener replaces the earlier request instead of adding a second one.
        startSpeedUpdates();
    }

    private void startSpeedUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, speedListener);
    }

    @Override
    protected void onDestroy() {
        // The statics are cleared only while they still point at this instance, so a newer
        // MainActivity created before this one is destroyed keeps its references.
        if (mWebView == webView) mWebView = null;
        if (mCrashDetector == crashDetector) mCrashDetector = null;
        crashDetector.stop();
        // locationManager stays null if fine location was never granted, and then there is nothing
        // to remove.
        if (locationManager != null) locationManager.removeUpdates(speedListener);
        super.onDestroy();
    }

    private void refreshFamilyWidget() {
        // Setting the package limits the broadcast to this app, so only its own receivers get the
        // refresh.
        Intent refresh = new Intent(FamilyBentoWidgetProvider.ACTION_WIDGET_REFRESH);
        refresh.setPackage(getPackageName());
        sendBroadcast(refresh);
    }

    /**
     * Called by the page's script on a WebView background thread.
     */
    public class NebulaBridge {
        @JavascriptInterface
        public void openSosRoom(String channelId, String role, String sosType) {
            // The values go out as CHANNEL_ID, ROLE and SOS_TYPE extras; these keys are upper
            // case, unlike the lower-case keys used for the other screens.
            Intent intent = new Intent(MainActivity.this, SosRoomActivity.class);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("ROLE", role);
            intent.putExtra("SOS_TYPE", sosType);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openEvidenceRecorder(String userToken, boolean isVaultRecord) {
            Intent intent = new Intent(MainActivity.this, CustomCaptureActivity.class);
            // The token and the vault flag are passed on unchanged as user_token and
            // is_vault_record.
            intent.putExtra("user_token", userToken);
            intent.putExtra("is_vault_record", isVaultRecord);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openRegister() {
            startActivity(new Intent(MainActivity.this, RegisterActivity.class));
        }

        @JavascriptInterface
        public void saveFamilyMembers(String membersJson) {
            // commit writes synchronously, so the list is stored before the refresh broadcast is
            // sent.
            getSharedPreferences("NebulaFamilyPrefs", MODE_PRIVATE).edit()
                    .putString("family_members_list_json", membersJson).commit();
            refreshFamilyWidget();
        }

        /**
         * Takes a picture as base64 or as a data URL and stores it as the widget's square,
         * rounded picture of member slot index (0 to 4).
         */
        @JavascriptInterface
        public void saveMemberAvatar(int index, String imageBase64) {
            try {
                // Everything after the first comma is decoded, so both a data URL such as
                // data:image/png;base64,AAAA and bare base64 work. With no comma, indexOf returns
                // -1 and the substring starts at 0.
                byte[] bytes = Base64.decode(imageBase64.substring(imageBase64.indexOf(',') + 1), Base64.DEFAULT);
                Bitmap square = FamilyBentoWidgetProvider.cropCenterSquare(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                // When no square bitmap comes back, nothing is saved and the widget is not
                // refreshed.
                if (square == null) return;
                // The corner radius is a fifth of the side, so a 500 px square gets 100 px
                // corners.
                Bitmap rounded = FamilyBentoWidgetProvider.getRoundedCornerBitmap(square, square.getWidth() / 5f);
                // Each slot index has its own file, widget_avatar_<index>.png in the files
                // directory, and a new picture for a slot overwrites the old one.
                try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "widget_avatar_" + index + ".png"))) {
                    rounded.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                refreshFamilyWidget();
            } catch (Exception e) {
                // Any failure, from bad base64 to a write error, is logged here and the page gets
                // no signal of it.
                Log.e("NEBULA_DEBUG", "保存家人头像失败: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void setSeniorFallMode(boolean enabled) {
            // The flag is stored for later starts and also passed to the running detector, so it
            // takes effect at once.
            getSharedPreferences("NebulaPrefs", MODE_PRIVATE).edit()
                    .putBoolean("nebula_senior_fall_enabled", enabled).apply();
            crashDetector.setSeniorFallMode(enabled);
        }

        @JavascriptInterface
        public void setVoiceSosEnabled(boolean enabled) {
            // Unlike senior fall mode, this setting is not stored here; it only reaches the
            // current detector.
            crashDetector.setVoiceSosEnabled(enabled);
        }

        @JavascriptInterface
        public void setEscortMode(boolean active) {
            crashDetector.setEscortMode(active);
        }

        @JavascriptInterface
        public void setDemoTrackEnabled(boolean enabled) {
            // This is only stored; CrashDetector's demo alarm follows the preference, as
            // CrashDetectorTest exercises.
            getSharedPreferences("NebulaPrefs", MODE_PRIVATE).edit()
                    .putBoolean("demo_track_enabled", enabled).apply();
        }

        @JavascriptInterface
        public String getPermissionGuide(String permKey) {
            // Rules are looked up by permission key together with the build display id, brand and
            // SDK level, so the same key can return different guides on different devices.
            return PermissionRuleManager.getInstance(MainActivity.this)
                    .getDynamicGuideJson(permKey, Build.DISPLAY, Build.BRAND, Build.VERSION.SDK_INT);
        }

        @JavascriptInterface
        public int getPermissionAppOpCode(String permKey) {
            return PermissionRuleManager.getInstance(MainActivity.this)
                    .getDynamicAppOpCode(permKey, Build.DISPLAY, Build.BRAND, Build.VERSION.SDK_INT);
        }

        @JavascriptInterface
        public void openPermissionSettings(String permKey) {
            boolean opened = PermissionRuleManager.getInstance(MainActivity.this).executeDirectNavigation(
                    MainActivity.this, permKey, Build.DISPLAY, Build.BRAND, Build.VERSION.SDK_INT);
            // Whenever the rule manager reports that it opened nothing, the app's own details
            // settings page is opened instead.
            if (!opened) {
                // 没有可用的专用页面时打开本应用的详情设置页
                Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                startActivity(details);
            }
        }
    }
}
