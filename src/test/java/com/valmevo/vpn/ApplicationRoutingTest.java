package com.valmevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationRoutingTest {
    private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();

    private static JSONObject route(String finalOutbound, String rules) throws Exception {
        return new JSONObject().put("route", new JSONObject().put("final", finalOutbound).put("rules", new JSONArray(rules)));
    }

    private List<String> allowed(String rules, String own) throws Exception {
        return new ArrayList<>(ApplicationRouting.allowedPackages(route("direct", rules), packages, own));
    }

    @Test
    public void allowsSupportedInstalledEnabledAppsInFirstSeenOrderButNeverItself() throws Exception {
        Host.install("com.whatsapp", "org.telegram.messenger", "com.openai.chatgpt");
        packages.setApplicationEnabledSetting("com.openai.chatgpt", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        String rules = "[{'package_name':['com.whatsapp','com.instagram.android'],'outbound':'proxy'},"
                + "{'package_name':['com.unknown.app'],'outbound':'direct'},{'domain':['example.com'],'outbound':'proxy'},"
                + "{'package_name':['org.telegram.messenger','com.whatsapp','com.openai.chatgpt'],'outbound':'proxy'}]";
        assertNull(ApplicationRouting.allowedPackages(route("proxy", rules), packages, "com.valmevo.vpn"));
        assertEquals(List.of("com.whatsapp", "org.telegram.messenger"), allowed(rules, "com.valmevo.vpn"));
        assertEquals(List.of("org.telegram.messenger"), allowed(rules, "com.whatsapp"));
        String[][] refused = {
                {"[{'package_name':['com.whatsapp','com.unknown.app'],'outbound':'proxy'}]", "Неизвестное приложение в правилах VPN"},
                {"[{'package_name':['com.instagram.lite','com.openai.chatgpt'],'outbound':'proxy'}]", "Выбранные приложения не установлены"}};
        for (String[] rule : refused) {
            assertEquals(rule[1], assertThrows(IOException.class, () -> allowed(rule[0], "com.valmevo.vpn")).getMessage());
        }
        assertThrows(IOException.class, () -> ApplicationRouting.allowedPackages(route("block", rules), packages, "x"));
    }

    @Test
    public void prepareRoutesDropsOwnerRulesNestedOnesTooAndSendsTheRestToProxy() throws Exception {
        String rules = "[{'package_name':['com.whatsapp'],'outbound':'proxy'},{'type':'logical','mode':'and',"
                + "'rules':[{'port':443},{'process_name':['curl']}],'outbound':'direct'},{'ip_is_private':true,'outbound':'direct'}]";
        JSONObject untouched = route("direct", rules);
        ApplicationRouting.prepareRoutes(untouched, null, packages);
        assertEquals(route("direct", rules).toString(), untouched.toString());
        JSONObject config = route("direct", rules);
        ApplicationRouting.prepareRoutes(config, Set.of("com.whatsapp"), packages);
        assertEquals("proxy", config.getJSONObject("route").getString("final"));
        assertEquals("[{\"ip_is_private\":true,\"outbound\":\"direct\"}]", config.getJSONObject("route").getJSONArray("rules").toString());
    }
}
