/*
 * Resolves device-specific permission rules from a JSON rule set and uses the matching rule to
 * return an app-op code, a guide object, or to open a settings screen. One shared instance is
 * built from the application context, and its constructor loads rules from the SharedPreferences
 * cache, then the bundled asset, and otherwise uses an empty object. fetchRemoteRulesAsync
 * downloads rules on a background thread and replaces both the in-memory and the cached copy only
 * when the remote version number is higher. All three lookup methods go through findMatchedRule,
 * which snapshots the current root under the instance lock and returns the first rule whose key,
 * SDK range, brand and OS all match.
 */
package com.prilelor.escort;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionRuleManager {
    private static final String TAG = "NEBULA_DEBUG";
    private static final String RULES_URL = "https://rules-host.example/permissions_rules.json";
    private static final String PREF_NAME = "NebulaPermissionRules";
    private static final String KEY_RULES_JSON = "cached_rules_json";
    private static final String KEY_RULES_VER = "cached_rules_version";

    /**
     * Volatile so the double-checked locking in getInstance cannot hand another thread a partly
     * constructed instance.
     */
    private static volatile PermissionRuleManager instance;
    private final Context appContext;
    private final SharedPreferences sp;
    /**
     * A single thread runs every fetch in turn, so two fetches never interleave their version
     * compare and replace.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set on every path of the constructor and afterwards only replaced whole by the fetch task.
     * Each read and write happens under the instance lock. It is expected to hold a numeric
     * "version" and a "rules" array.
     */
    private JSONObject currentRulesRoot;

    private PermissionRuleManager(Context context) {
        // The application context is kept so the shared instance does not hold on to an Activity.
        this.appContext = context.getApplicationContext();
        this.sp = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        loadLocalRules();
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static PermissionRuleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PermissionRuleManager.class) {
                if (instance == null) {
                    instance = new PermissionRuleManager(context);
                }
            }
        }
        return instance;
    }

    private void loadLocalRules() {
        Log.e(TAG, "🔍 [RuleEngine] 开始初始化权限规则库...");
        // An empty default stands for "no cache", which sends loading on to the bundled asset.
        String cachedRulesJson = sp.getString(KEY_RULES_JSON, "");
        if (!cachedRulesJson.isEmpty()) {
            try {
                synchronized (this) {
                    currentRulesRoot = new JSONObject(cachedRulesJson);
                }
                Log.e(TAG, "✅ [RuleEngine] 成功命中本地缓存规则，版本: " + currentRulesRoot.optLong("version"));
                return;
            } catch (Exception e) {
                // A corrupt cache is not cleared here; loading just falls through to the asset
                // file.
                Log.e(TAG, "⚠️ [RuleEngine] 解析本地缓存异常，回退底包: " + e.getMessage());
            }
        }

        try (InputStream is = appContext.getAssets().open("default_permission_rules.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            synchronized (this) {
                currentRulesRoot = new JSONObject(sb.toString());
            }
            Log.e(TAG, "✅ [RuleEngine] 成功加载 Assets 出厂底线规则！版本: " + currentRulesRoot.optLong("version"));
        } catch (Exception e) {
            Log.e(TAG, "❌ [RuleEngine] 加载 Assets 底线规则失败: " + e.getMessage());
            // With an empty root there is no "rules" array, so every lookup finds no rule and
            // callers get their fallback values.
            synchronized (this) {
                currentRulesRoot = new JSONObject();
            }
        }
    }

    public void fetchRemoteRulesAsync() {
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // The timestamp query parameter makes each request URL unique, so intermediate
                // caches cannot serve a stale rules file.
                // The system property escort.rules_url can point the fetch elsewhere.
                String fetchUrl = System.getProperty("escort.rules_url", RULES_URL) + "?t=" + System.currentTimeMillis();
                Log.e(TAG, "🌐 [RuleEngine] 正在连接云端端点: " + fetchUrl);
                URL url = new URL(fetchUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "NebulaEscort-Android");
                connection.setRequestProperty("Accept", "application/json");

                // The request is sent here. Any status other than 200 is skipped silently and the
                // current rules stay in effect.
                int responseCode = connection.getResponseCode();
                Log.e(TAG, "🌐 [RuleEngine] 云端响应码: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) response.append(line);
                    reader.close();

                    JSONObject remoteJson = new JSONObject(response.toString());
                    // A missing version counts as 0. Because the update needs a strictly greater
                    // number, a local version of 3 is replaced by remote 4 but kept for remote 3,
                    // and an unversioned remote file never replaces anything.
                    long remoteVersion = remoteJson.optLong("version", 0);
                    long localVersion = 0;
                    // Reading the version and swapping the root are separate lock sections. After
                    // construction only this executor thread writes the root, so no other write
                    // can slip in between.
                    synchronized (this) {
                        if (currentRulesRoot != null) {
                            localVersion = currentRulesRoot.optLong("version", 0);
                        }
                    }
                    Log.e(TAG, "📊 [RuleEngine] 云端版本: " + remoteVersion + "，本地版本: " + localVersion);

                    if (remoteVersion > localVersion) {
                        synchronized (this) {
                            currentRulesRoot = remoteJson;
                        }
                        // apply() persists in the background. On the next start only the JSON
                        // string is reloaded, and its version comes from inside the JSON.
                        sp.edit()
                            .putString(KEY_RULES_JSON, remoteJson.toString())
                            .putLong(KEY_RULES_VER, remoteVersion)
                            .apply();
                        Log.e(TAG, "🚀 [RuleEngine] 云端规则热更新完成并持久化，生效版本: " + remoteVersion);
                    } else {
                        Log.e(TAG, "ℹ️ [RuleEngine] 规则已是最新，无需覆盖");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ [RuleEngine] 云端同步异常: " + e.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * The rules are scanned in array order and the first full match wins, so a narrow rule must
     * come before a broader rule for the same key, or the broader one hides it.
     */
    private JSONObject findMatchedRule(String permKey, String actualOs, String actualBrand, int actualApi) {
        JSONObject root = null;
        synchronized (this) {
            root = currentRulesRoot;
        }
        if (root == null) return null;
        JSONArray rules = root.optJSONArray("rules");
        if (rules == null) return null;

        // A null brand or OS becomes an empty string. Such a device then matches only rules
        // without brand filters, and only rules without OS filters or with an "android" matcher.
        String curBrand = actualBrand != null ? actualBrand : "";
        String curOs = actualOs != null ? actualOs : "";
        String curBrandLower = curBrand.toLowerCase();
        String curOsLower = curOs.toLowerCase();

        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null) continue;
            // The key comparison ignores case. A rule without "permKey" yields an empty string and
            // never matches a non-empty key.
            if (!permKey.equalsIgnoreCase(rule.optString("permKey"))) continue;

            // Missing bounds default to 1 and 999, which leaves the range open, and both bounds
            // are inclusive. With minSdk 26 and maxSdk 30, API 30 matches but API 31 is skipped.
            int minApi = rule.optInt("minSdk", 1);
            int maxApi = rule.optInt("maxSdk", 999);
            if (actualApi < minApi || actualApi > maxApi) continue;

            JSONArray brandsArray = rule.optJSONArray("brands");
            // A missing or empty brands list matches any brand. Otherwise entries match as
            // lowercase substrings, so an entry "abc" matches a brand "ABC-Pro", and empty entries
            // are ignored.
            boolean brandMatch = brandsArray == null || brandsArray.length() == 0;
            if (brandsArray != null) {
                for (int j = 0; j < brandsArray.length(); j++) {
                    String bName = brandsArray.optString(j, "").toLowerCase();
                    if (!bName.isEmpty() && curBrandLower.contains(bName)) {
                        brandMatch = true;
                        break;
                    }
                }
            }
            if (!brandMatch) continue;

            JSONArray osMatchers = rule.optJSONArray("osMatchers");
            boolean osMatch = osMatchers == null || osMatchers.length() == 0;
            if (osMatchers != null) {
                for (int j = 0; j < osMatchers.length(); j++) {
                    String rawMatcher = osMatchers.optString(j, "").toLowerCase();
                    // The matcher "android" matches every OS string, even an empty one, and works
                    // as a catch-all. Other matchers are lowercase substring tests.
                    if ("android".equals(rawMatcher) || (!rawMatcher.isEmpty() && curOsLower.contains(rawMatcher))) {
                        osMatch = true;
                        break;
                    }
                }
            }
            if (!osMatch) continue;

            return rule;
        }
        return null;
    }

    /**
     * Returns -1 when no rule matches or the rule has no "appOpCode", and also when optInt cannot
     * read the value as a number.
     */
    public int getDynamicAppOpCode(String permKey, String actualOs, String actualBrand, int actualApi) {
        JSONObject rule = findMatchedRule(permKey, actualOs, actualBrand, actualApi);
        if (rule != null && rule.has("appOpCode")) {
            return rule.optInt("appOpCode", -1);
        }
        return -1;
    }

    /**
     * Returning false tells the caller to use its own fallback. The intent chains are tried in
     * order until one resolves and starts.
     */
    public boolean executeDirectNavigation(Context context, String permKey, String actualOs, String actualBrand, int actualApi) {
        Log.e(TAG, "👉 [Router] 收到权限跳转请求: key=" + permKey + ", os=" + actualOs + ", brand=" + actualBrand + ", api=" + actualApi);
        JSONObject rule = findMatchedRule(permKey, actualOs, actualBrand, actualApi);
        if (rule == null) {
            Log.e(TAG, "⚠️ [Router] 未在云端/本地规则表中匹配到 [" + permKey + "] 的专用规则，准备回退至预设兜底！");
            return false;
        }
        JSONArray chains = rule.optJSONArray("intentChains");
        if (chains == null || chains.length() == 0) return false;

        // Each "${PACKAGE_NAME}" placeholder in pkg, cls, action, uri and string extras is
        // replaced with the package of the given context.
        String pkgName = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        for (int i = 0; i < chains.length(); i++) {
            JSONObject chain = chains.optJSONObject(i);
            if (chain == null) continue;
            try {
                Intent intent = new Intent();
                String type = chain.optString("type");
                // Only "component" and "action" chains build an intent. A chain of any other type,
                // or one with empty required fields, is skipped.
                if ("component".equalsIgnoreCase(type)) {
                    String pkg = chain.optString("pkg").replace("${PACKAGE_NAME}", pkgName);
                    String cls = chain.optString("cls").replace("${PACKAGE_NAME}", pkgName);
                    if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls)) continue;
                    intent.setComponent(new ComponentName(pkg, cls));
                } else if ("action".equalsIgnoreCase(type)) {
                    String action = chain.optString("action").replace("${PACKAGE_NAME}", pkgName);
                    if (TextUtils.isEmpty(action)) continue;
                    intent.setAction(action);
                } else {
                    continue;
                }

                // Data is set only when the chain has a "uri" key, so chains without it launch
                // with no data URI.
                if (chain.has("uri")) {
                    String uriStr = chain.optString("uri").replace("${PACKAGE_NAME}", pkgName);
                    intent.setData(Uri.parse(uriStr));
                }

                JSONObject extras = chain.optJSONObject("extras");
                if (extras != null) {
                    Iterator<String> keys = extras.keys();
                    while (keys.hasNext()) {
                        String extraKey = keys.next();
                        Object extraValue = extras.opt(extraKey);
                        // Only String, Boolean, Integer and Long values become extras. Any other
                        // value type, such as a nested object or array, is skipped without error.
                        if (extraValue instanceof String) {
                            intent.putExtra(extraKey, ((String) extraValue).replace("${PACKAGE_NAME}", pkgName));
                        } else if (extraValue instanceof Boolean) {
                            intent.putExtra(extraKey, (Boolean) extraValue);
                        } else if (extraValue instanceof Integer) {
                            intent.putExtra(extraKey, (Integer) extraValue);
                        } else if (extraValue instanceof Long) {
                            intent.putExtra(extraKey, (Long) extraValue);
                        }
                    }
                }

                // NEW_TASK lets startActivity work when the given context is not an Activity.
                // CLEAR_TOP reuses an existing instance of the target that is already in its task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Resolving first means an unavailable target just moves on to the next chain and
                // does not throw. MATCH_DEFAULT_ONLY mirrors how startActivity resolves implicit
                // intents.
                if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    context.startActivity(intent);
                    Log.e(TAG, "🚀 [Router] 穿透成功！已唤起目标页面 -> "
                        + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()));
                    return true;
                } else {
                    Log.e(TAG, "⏭️ [Router] 节点无法解析或被系统禁用，尝试下一候选 -> "
                        + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()));
                }
            } catch (Exception jumpEx) {
                // The failure is caught per chain, so an exception while launching one node still
                // lets the later chains be tried.
                Log.e(TAG, "❌ [Router] 节点拉起异常: " + jumpEx.getMessage());
            }
        }
        return false;
    }

    public String getDynamicGuideJson(String permKey, String actualOs, String actualBrand, int actualApi) {
        JSONObject rule = findMatchedRule(permKey, actualOs, actualBrand, actualApi);
        // Returns the rule's "guide" object as a string, or "{}" when no rule matches or the rule
        // has no guide.
        if (rule != null && rule.has("guide")) {
            return rule.optJSONObject("guide").toString();
        }
        return "{}";
    }
}
