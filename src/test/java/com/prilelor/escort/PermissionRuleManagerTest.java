/*
 * Tests the permission rule manager under Robolectric. It checks where rules come from: the
 * bundled set, a JSON string cached in shared preferences, or a remote file served by the local
 * vault stub. It checks how a rule is picked by key, OS string, brand and SDK level, and how the
 * page bridge and direct navigation turn a rule into a started activity. Each test starts with the
 * singleton cleared by reflection, so getInstance builds a fresh manager that reads whatever cache
 * the test has just written. The remote URL comes from a system property that tearDown restores.
 */
package com.prilelor.escort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.prilelor.escort.stubs.VaultServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionRuleManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private String defaultRulesUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Keeps the build-supplied rules URL so tearDown can put it back after a test points the
        // property at its own local server.
        defaultRulesUrl = System.getProperty("escort.rules_url");
        restartApp();
    }

    /** The manager is a process-wide singleton, built anew when the app process starts. */
    private static void restartApp() throws Exception {
        // Nulling the private static field makes the next getInstance construct a new manager that
        // reads the cache again; without it, a manager from an earlier test would keep its old
        // rules.
        Field instance = PermissionRuleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        System.setProperty("escort.rules_url", defaultRulesUrl);
    }

    private SharedPreferences cache() {
        return app.getSharedPreferences("NebulaPermissionRules", Context.MODE_PRIVATE);
    }

    private PermissionRuleManager managerWithCache(String rulesJson) {
        // commit writes synchronously, so the cached rules are stored before getInstance builds
        // the manager that reads them; the order of these two steps matters.
        cache().edit().putString("cached_rules_json", rulesJson).commit();
        return PermissionRuleManager.getInstance(app);
    }

    /** Waits for the manager's single fetch thread to finish what was queued before. */
    private static void awaitFetch(PermissionRuleManager manager) throws Exception {
        // Submitting an empty task and waiting on its future returns only after every task queued
        // earlier on that single thread has run.
        Field executor = PermissionRuleManager.class.getDeclaredField("networkExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(manager)).submit(() -> {}).get();
    }

    @Test
    public void bundledRulesAnswerUnlessACacheReadsWell() throws Exception {
        PermissionRuleManager bundled = PermissionRuleManager.getInstance(app);
        // With no cache, the bundled rules give a full-screen guide at SDK 34 but "{}" at SDK 33,
        // and give an app-op code for auto-start on a Xiaomi brand.
        assertTrue(bundled.getDynamicGuideJson("fullscreen_intent", "", "google", 34).contains("允许全屏通知"));
        assertEquals("{}", bundled.getDynamicGuideJson("fullscreen_intent", "", "google", 33));
        assertEquals(10008, bundled.getDynamicAppOpCode("auto_start", "", "Xiaomi", 33));

        restartApp();
        // A cache that parses replaces the bundled rules, so the guide now comes from the cached
        // rule.
        PermissionRuleManager cached = managerWithCache("{\"version\":5,\"rules\":[{\"permKey\":\"fullscreen_intent\",\"guide\":{\"from\":\"cache\"}}]}");
        assertEquals("{\"from\":\"cache\"}", cached.getDynamicGuideJson("fullscreen_intent", "", "google", 34));

        restartApp();
        // A cache that fails to parse leaves the bundled rules answering instead of an empty set.
        PermissionRuleManager broken = managerWithCache("{not json");
        assertTrue(broken.getDynamicGuideJson("fullscreen_intent", "", "google", 34).contains("允许全屏通知"));
    }

    @Test
    public void appStartFetchesNewerRemoteRulesAndCachesThem() throws Exception {
        File rules = folder.newFile("rules.json");
        Files.write(rules.toPath(), "{\"version\":2,\"rules\":[{\"permKey\":\"fullscreen_intent\",\"guide\":{\"v\":2}}]}".getBytes(StandardCharsets.UTF_8));
        // The stub is handed the rules file, and the property points the manager at
        // /permissions_rules.json on that server, so rewriting the file changes what the next
        // fetch sees.
        VaultServer server = VaultServer.start(0, folder.newFolder("vault"), rules);
        System.setProperty("escort.rules_url", server.baseUrl() + "/permissions_rules.json");
        try {
            // Starting MainActivity is what queues the first fetch; the test calls
            // fetchRemoteRulesAsync itself only for the later rounds.
            Robolectric.buildActivity(MainActivity.class).setup();
            PermissionRuleManager manager = PermissionRuleManager.getInstance(app);
            awaitFetch(manager);
            assertEquals("{\"v\":2}", manager.getDynamicGuideJson("fullscreen_intent", "", "google", 34));
            // Version 2 is stored both as a long and inside the cached JSON, so a later restart
            // would begin from the fetched rules.
            assertEquals(2, cache().getLong("cached_rules_version", 0));
            assertEquals(2, new JSONObject(cache().getString("cached_rules_json", "")).getInt("version"));

            // An equal version, a lower version and a missing version all leave the version-2
            // guide in place, so only a higher version replaces the rules.
            String[] unchanged = {"{\"version\":2,\"rules\":[]}", "{\"version\":1,\"rules\":[]}", "{\"rules\":[]}"};
            for (String remote : unchanged) {
                Files.write(rules.toPath(), remote.getBytes(StandardCharsets.UTF_8));
                manager.fetchRemoteRulesAsync();
                awaitFetch(manager);
                assertEquals("{\"v\":2}", manager.getDynamicGuideJson("fullscreen_intent", "", "google", 34));
            }
            // With the file gone the fetch cannot succeed, and the rules already loaded stay.
            rules.delete();
            manager.fetchRemoteRulesAsync();
            awaitFetch(manager);
            assertEquals("{\"v\":2}", manager.getDynamicGuideJson("fullscreen_intent", "", "google", 34));
        } finally {
            server.stop();
        }
    }

    @Test
    public void firstFittingRuleAnswers() {
        // Rules for one key are tried in order, and the first that fits answers. Checks: "POP"
        // matches "pop" regardless of case; SDK 30 and 32 are both inside the 30–32 range; "Xiaomi
        // Redmi" fits the xiaomi brand entry; an OS string containing HyperOS fits "hyperos".
        PermissionRuleManager manager = managerWithCache("{\"version\":1,\"rules\":["
                + "{\"permKey\":\"pop\",\"minSdk\":30,\"maxSdk\":32,\"appOpCode\":1},"
                + "{\"permKey\":\"pop\",\"brands\":[\"\",\"xiaomi\"],\"appOpCode\":2},"
                + "{\"permKey\":\"pop\",\"osMatchers\":[\"hyperos\"],\"appOpCode\":3},"
                + "{\"permKey\":\"pop\",\"osMatchers\":[\"android\"],\"guide\":{\"g\":4}}]}");

        assertEquals(1, manager.getDynamicAppOpCode("POP", "", "google", 30));
        assertEquals(1, manager.getDynamicAppOpCode("pop", "", "google", 32));
        assertEquals(2, manager.getDynamicAppOpCode("pop", "", "Xiaomi Redmi", 33));
        assertEquals(3, manager.getDynamicAppOpCode("pop", "Xiaomi HyperOS 1.0", "google", 33));
        // With null OS and brand at SDK 33, neither rule 2 nor rule 3 fits but rule 4 does. Rule 4
        // has no appOpCode, so the result is -1, while the guide is rule 4's.
        assertEquals(-1, manager.getDynamicAppOpCode("pop", null, null, 33));
        assertEquals("{\"g\":4}", manager.getDynamicGuideJson("pop", null, null, 33));
        // SDK 31 fits rule 1, which has no guide, so the answer is "{}" even though rule 4 has
        // one: the first fitting rule answers even when it lacks the asked field.
        assertEquals("{}", manager.getDynamicGuideJson("pop", "", "google", 31));
        assertEquals(-1, manager.getDynamicAppOpCode("camera", "", "google", 33));
        assertEquals("{}", manager.getDynamicGuideJson("camera", "", "google", 33));
    }

    @Test
    public void bridgeOpensTheFirstResolvingSettingsPageOrTheAppDetails() {
        // Registers a settings activity with a filter for the full-screen-intent action, the
        // default category and package data, so that intent resolves in the shadow package
        // manager.
        ComponentName settingsPage = new ComponentName("com.android.settings", "com.android.settings.FullScreenIntentSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settingsPage);
        IntentFilter filter = new IntentFilter("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settingsPage, filter);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is read from the static WebView on which MainActivity registered it under the
        // name "NebulaBridge".
        MainActivity.NebulaBridge bridge = (MainActivity.NebulaBridge) shadowOf(MainActivity.mWebView).getJavascriptInterface("NebulaBridge");

        assertTrue(bridge.getPermissionGuide("fullscreen_intent").contains("允许全屏通知"));
        // The resolving page is started with a package: URI naming this app.
        bridge.openPermissionSettings("fullscreen_intent");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", opened.getAction());
        assertEquals(Uri.parse("package:com.prilelor.escort"), opened.getData());

        // Nothing registered here resolves for battery_optimization, so the bridge falls back to
        // this app's details settings page.
        bridge.openPermissionSettings("battery_optimization");
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.prilelor.escort"), details.getData());
    }

    @Test
    public void navigationSkipsChainsThatDoNotResolveAndCopiesExtras() {
        // For "self", chain 1 names a component that is not installed and chain 2 has an unhandled
        // type. Chain 3 reaches this app's MainActivity once ${PACKAGE_NAME} is replaced by the
        // package name in pkg, cls and the extras.
        PermissionRuleManager manager = managerWithCache("{\"version\":1,\"rules\":[{\"permKey\":\"self\",\"intentChains\":["
                + "{\"type\":\"component\",\"pkg\":\"com.vendor\",\"cls\":\"com.vendor.Missing\"},"
                + "{\"type\":\"other\",\"action\":\"x\"},"
                + "{\"type\":\"component\",\"pkg\":\"${PACKAGE_NAME}\",\"cls\":\"${PACKAGE_NAME}.MainActivity\","
                + "\"extras\":{\"pkg\":\"${PACKAGE_NAME}\",\"on\":true,\"n\":3,\"big\":12345678901,\"ratio\":1.5}}]},"
                + "{\"permKey\":\"none\",\"intentChains\":[{\"type\":\"action\",\"action\":\"vendor.NO_SUCH_PAGE\"}]}]}");

        assertTrue(manager.executeDirectNavigation(app, "self", "", "google", 33));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // String, boolean, int and long extras are copied, with 12345678901 above int range and so
        // arriving as a long. The double 1.5 is not copied.
        assertEquals("com.prilelor.escort", opened.getStringExtra("pkg"));
        assertTrue(opened.getBooleanExtra("on", false));
        assertEquals(3, opened.getIntExtra("n", 0));
        assertEquals(12345678901L, opened.getLongExtra("big", 0));
        assertFalse(opened.hasExtra("ratio"));

        // Navigation returns false both when no chain for the key resolves and when no rule has
        // the key at all.
        assertFalse(manager.executeDirectNavigation(app, "none", "", "google", 33));
        assertFalse(manager.executeDirectNavigation(app, "missing", "", "google", 33));
    }
}
