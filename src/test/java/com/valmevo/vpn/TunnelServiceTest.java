/*
 * Each test runs TunnelService under Robolectric. The Host helpers install the routed apps, a
 * Wi-Fi network and the notification state, and TunnelCore from stubs/core answers the core's
 * control API. The tests read back the service's core, tunnel and thread, the status notification
 * text, and the VpnDevice records of the established tunnel and its underlying networks. Time
 * moves on through Host.pass with a count of seconds. The core's unreachable marks are static, so
 * @After clears them, together with destroying the controller, to keep each test independent of
 * the others.
 */
package com.valmevo.vpn;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    private ServiceController<TunnelService> controller;
    private TunnelService service;
    private Network wifi;

    /**
     * Resolved against the working directory; the policy and update tests share it.
     */
    static String read(String name) throws Exception {
        return Files.readString(Paths.get("stubs/data/" + name + ".json"));
    }

    @Before
    public void device() {
        // These are the two packages the sample profiles route, so the tunnel has apps to allow.
        Host.install("org.telegram.messenger", "com.whatsapp");
        wifi = Host.wifi();
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
        TunnelCore.unreachable();
    }

    private void start(String profile, boolean auto, int seconds) {
        controller = Host.start(profile, auto);
        service = controller.get();
        Host.pass(service, seconds);
    }

    @Test
    public void routesTheChosenAppsThroughTheCoreAndShowsTheStage() throws Exception {
        start(read("plain"), false, 0);
        // Only the installed apps named by the profile are allowed, in the profile's order.
        assertEquals(List.of("org.telegram.messenger", "com.whatsapp"), VpnDevice.established.allowedApps);
        JSONObject runtime = service.core.config;
        assertEquals("proxy", runtime.getJSONObject("route").getString("final"));
        // Private addresses bypass the tunnel and everything else goes to proxy.
        assertEquals("[{\"ip_is_private\":true,\"outbound\":\"direct\"}]", runtime.getJSONObject("route").getJSONArray("rules").toString());
        assertEquals("proxy-dns", runtime.getJSONObject("dns").getString("final"));
        // The plain profile was upgraded to the three-entry ring and starts on entry-2, as
        // RecoveryProfileTest expects.
        assertEquals("entry-2", runtime.getJSONArray("outbounds").getJSONObject(0).getString("default"));
        // The control API is bound to loopback only.
        assertTrue(runtime.getJSONObject("experimental").getJSONObject("clash_api").getString("external_controller").startsWith("127.0.0.1:"));
        assertEquals("checking", Host.text(TunnelService.STATUS_ID));
        Host.pass(service, 1);
        assertEquals("healthy", Host.text(TunnelService.STATUS_ID));
    }

    @Test
    public void showsTheProfilesOwnMessageAndStopsWhenNoRoutedAppIsInstalled() throws Exception {
        // Neither renamed package is installed, so the service shows the profile's own message,
        // stops itself and never starts a core.
        start(read("plain").replace("org.telegram.messenger", "com.instagram.lite").replace("com.whatsapp", "com.instagram.android"), false, 0);
        assertEquals("Выбранные приложения не установлены", Host.text(TunnelService.STATUS_ID));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.core);
    }

    @Test
    public void failsOverFromAnUnreachableProtocolThenANewProfileRunsOnTheAutoGroup() throws Exception {
        // With primary down, failover picks tls-backup, a single switch.
        TunnelCore.unreachable("primary", "entry-2");
        start(read("selector"), false, 25);
        assertEquals(List.of("tls-backup"), service.core.selections);
        assertEquals("healthy", Host.text(TunnelService.STATUS_ID));
        // A second start command replaces the running profile. The plain profile with auto set
        // runs on the auto group, which needs no selector switches, and the status shows the
        // switch as attempt 1.
        controller.withIntent(new Intent().putExtra(TunnelService.EXTRA_PROFILE, read("plain"))
                .putExtra(TunnelService.EXTRA_AUTO, true)).startCommand(0, 2);
        Host.pass(service, 8);
        assertEquals("auto", service.core.config.getJSONArray("outbounds").getJSONObject(0).getString("default"));
        assertEquals(List.of(), service.core.selections);
        assertEquals("healthy, попытка 1", Host.text(TunnelService.STATUS_ID));
    }

    @Test
    public void aProfileWithOneProtocolLoadedOverASelectorStaysOnItWhenItStopsAnswering() throws Exception {
        start(read("selector"), false, 0);
        // The changed server blocks the legacy upgrade, so the profile keeps one protocol and two
        // outbounds. With nothing to fail over to, 60 s of silence brings no selection, only
        // attempt 1 while still checking.
        controller.withIntent(new Intent().putExtra(TunnelService.EXTRA_PROFILE,
                read("plain").replace("203.0.113.1", "198.51.100.7"))).startCommand(0, 2);
        TunnelCore.unreachable("proxy");
        Host.pass(service, 60);
        assertEquals(2, service.core.config.getJSONArray("outbounds").length());
        assertEquals(List.of(), service.core.selections);
        assertEquals("checking, попытка 1", Host.text(TunnelService.STATUS_ID));
    }

    @Test
    public void aRoutingChangeResetsConnectionsAndTheUnderlyingNetworkFollowsThePreferredOne() throws Exception {
        start(read("selector"), false, 1);
        assertArrayEquals(new Network[] {wifi}, VpnDevice.Service.underlying);
        ConnectivityManager.NetworkCallback callback = shadowOf(Host.CONNECTIVITY).getNetworkCallbacks().iterator().next();
        // A routing change with a new DNS server on the current network closes the core's
        // connections once.
        LinkProperties routing = Host.link("wlan0", "192.0.2.10/24");
        routing.addDnsServer(InetAddress.getByName("192.0.2.53"));
        callback.onLinkPropertiesChanged(wifi, routing);
        Host.pass(service, 2);
        assertEquals(1, service.core.connectionsClosed);
        // The same network's routing changing again within a minute of that reset brings no second one.
        callback.onLinkPropertiesChanged(wifi, Host.link("wlan0", "192.0.2.10/24"));
        Host.pass(service, 16);
        assertEquals(1, service.core.connectionsClosed);
        Network cellular = ShadowNetwork.newInstance(200);
        callback.onAvailable(cellular);
        // A cellular network appearing does not displace Wi-Fi as the underlying network; only
        // losing Wi-Fi does.
        callback.onCapabilitiesChanged(cellular, Host.capabilities(TRANSPORT_CELLULAR));
        callback.onLinkPropertiesChanged(cellular, Host.link("rmnet0", "198.51.100.2/24"));
        assertArrayEquals(new Network[] {wifi}, VpnDevice.Service.underlying);
        callback.onLost(wifi);
        assertArrayEquals(new Network[] {cellular}, VpnDevice.Service.underlying);
        // Switching to the cellular network counts as a changed network, so a second reset
        // follows.
        Host.pass(service, 15);
        assertEquals(2, service.core.connectionsClosed);
        callback.onLost(cellular);
        // With no network left, the tunnel has no underlying network and recovery waits.
        assertNull(VpnDevice.Service.underlying);
        Host.pass(service, 1);
        assertEquals("waiting-network", Host.text(TunnelService.STATUS_ID));
    }

    @Test
    public void stoppingClosesTheCoreAndTheTunnel() throws Exception {
        start(read("selector"), false, 0);
        TunnelCore core = service.core;
        ParcelFileDescriptor tunnel = service.tunnel;
        controller.destroy();
        // Cleared so that @After does not destroy the controller a second time.
        controller = null;
        // Shutdown finishes on the service thread, so the checks wait up to 5 s for it.
        service.thread.join(5_000);
        assertFalse(core.running());
        assertFalse(tunnel.getFileDescriptor().valid());
        // The network callback must be unregistered as well.
        assertTrue(shadowOf(Host.CONNECTIVITY).getNetworkCallbacks().isEmpty());
    }
}
