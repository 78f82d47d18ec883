package com.prilelor.escort;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prilelor.escort.stubs.VaultServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, as Android does it: the launch intent from the package
 * manager, its activity brought to the resumed state, with the vault and rules stand-in started
 * and the app pointed at it. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() throws Exception {
        VaultServer vault = VaultServer.start(0, new File("target/vault"), new File("stubs/server/permissions_rules.json"));
        System.setProperty("escort.upload_url", vault.baseUrl() + "/upload_vault_media.php");
        System.setProperty("escort.rules_url", vault.baseUrl() + "/permissions_rules.json");

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        System.out.println("Started " + activity.getClass().getName() + " from " + launch);
        System.out.println("Stand-in vault and rules server: " + vault.baseUrl());
        String url = shadowOf(MainActivity.mWebView).getLastLoadedUrl();
        System.out.println("The launch screen loaded " + url + ":");
        String asset = Uri.parse(url).getPath().substring("/android_asset/".length());
        try (InputStream page = activity.getAssets().open(asset)) {
            System.out.println(new String(page.readAllBytes(), StandardCharsets.UTF_8));
        }
        vault.stop();
    }
}
