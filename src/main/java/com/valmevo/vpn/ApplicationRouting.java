/*
 * Decides which installed apps a VPN tunnel should carry, from the "final" outbound and "rules" of
 * a routing config's "route" object. allowedPackages returns null when the default outbound is
 * "proxy", meaning no per-app limit. When it is "direct", it returns the supported, installed,
 * enabled packages that rules send to "proxy". prepareRoutes then rewrites the config in place:
 * for a non-null set it drops every rule that matches by app, process or user and makes "proxy"
 * the default. Call allowedPackages first, because prepareRoutes deletes the package rules it
 * reads.
 */
package com.valmevo.vpn;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApplicationRouting {

    /**
     * Any other package name in a proxy rule makes allowedPackages throw instead of skipping it.
     */
    private static final Set<String> SUPPORTED = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "com.whatsapp",
            "com.whatsapp.w4b",
            "com.openai.chatgpt",
            "com.google.android.youtube",
            "com.google.android.apps.youtube.music",
            "com.instagram.android",
            "com.instagram.lite"
    )));

    /**
     * Rule keys that match traffic by owning app, process or user; hasOwnerLookup looks for them
     * at any nesting depth.
     */
    private static final Set<String> OWNER_FIELDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "package_name",
            "process_name",
            "process_path",
            "process_path_regex",
            "user",
            "user_id"
    )));

    static Set<String> allowedPackages(
            JSONObject config,
            PackageManager packages,
            String ownPackage
    ) throws Exception {
        JSONObject route = config.getJSONObject("route");
        String finalOutbound = route.getString("final");
        if ("proxy".equals(finalOutbound)) {
            return null;
        }
        if (!"direct".equals(finalOutbound)) {
            throw new IOException("Неизвестный режим маршрутизации");
        }
        Set<String> result = new LinkedHashSet<>();
        JSONArray rules = route.getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            JSONArray names = rule.optJSONArray("package_name");
            // A rule like {"package_name":["com.whatsapp"],"outbound":"direct"} adds nothing; only
            // proxy rules with package lists count.
            if (names == null || !"proxy".equals(rule.optString("outbound"))) {
                continue;
            }
            for (int j = 0; j < names.length(); j++) {
                String name = names.getString(j);
                if (!SUPPORTED.contains(name)) {
                    throw new IOException("Неизвестное приложение в правилах VPN");
                }
                try {
                    // Disabled apps are left out the same way as uninstalled ones.
                    if (packages.getApplicationInfo(name, 0).enabled) {
                        result.add(name);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Missing packages are simply not routed.
                }
            }
        }
        // The app's own package is never routed; if it was the only entry, the empty check below
        // throws.
        result.remove(ownPackage);
        if (result.isEmpty()) {
            throw new IOException("Выбранные приложения не установлены");
        }
        // The LinkedHashSet keeps the first-seen rule order and drops names listed by several
        // rules.
        return Collections.unmodifiableSet(result);
    }

    static void prepareRoutes(
            JSONObject config,
            Set<String> allowed,
            PackageManager packages
    ) throws Exception {
        // The set's contents are not read here; only null versus non-null matters.
        if (allowed == null) {
            return;
        }
        JSONObject route = config.getJSONObject("route");
        JSONArray original = route.getJSONArray("rules");
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < original.length(); i++) {
            JSONObject rule = original.getJSONObject(i);
            if (!hasOwnerLookup(rule)) {
                filtered.put(rule);
            }
        }
        route.put("rules", filtered);
        route.put("final", "proxy");
    }

    private static boolean hasOwnerLookup(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Recursion means a nested rule such as a logical group containing "user_id"
                // removes the whole top-level rule.
                if (OWNER_FIELDS.contains(key) || hasOwnerLookup(object.get(key))) {
                    return true;
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (hasOwnerLookup(array.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
