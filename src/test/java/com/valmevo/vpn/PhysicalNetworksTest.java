package com.valmevo.vpn;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class PhysicalNetworksTest {
    private final PhysicalNetworks networks = new PhysicalNetworks();

    private Network seed(int id, int transport, LinkProperties properties) {
        Network network = ShadowNetwork.newInstance(id);
        networks.seed(network, Host.capabilities(transport), properties);
        return network;
    }

    @Test
    public void prefersUsableValidatedWifiOrEthernetAndTheFirstAddedOnATie() {
        NetworkCapabilities unvalidated = Host.capabilities(TRANSPORT_WIFI);
        shadowOf(unvalidated).removeCapability(NET_CAPABILITY_VALIDATED);
        networks.seed(ShadowNetwork.newInstance(1), unvalidated, Host.link("wlan0", "192.0.2.10/24"));
        Network cellular = seed(2, TRANSPORT_CELLULAR, Host.link("rmnet0", "198.51.100.2/24"));
        assertEquals(cellular, networks.preferred().network);
        seed(3, TRANSPORT_VPN, Host.link("tun0", "172.19.0.1/30"));
        seed(4, TRANSPORT_WIFI, new LinkProperties());
        Network blocked = seed(5, TRANSPORT_WIFI, Host.link("wlan1", "192.0.2.11/24"));
        networks.blocked(blocked, true);
        networks.available(ShadowNetwork.newInstance(6));
        assertEquals(cellular, networks.preferred().network);
        Network ethernet = seed(7, TRANSPORT_ETHERNET, Host.link("eth0", "192.0.2.12/24"));
        seed(8, TRANSPORT_WIFI, Host.link("wlan2", "192.0.2.13/24"));
        assertEquals(ethernet, networks.preferred().network);
        networks.lost(ethernet);
        networks.blocked(blocked, false);
        assertEquals(blocked, networks.preferred().network);
    }

    @Test
    public void keepsKnownStateInCopiesAndFingerprintsRoutingWhateverItsOrder() throws Exception {
        LinkProperties properties = Host.link("wlan0", "192.0.2.10/24");
        LinkProperties reordered = Host.link("wlan0", "192.0.2.10/24");
        RouteInfo[] routes = {new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1"), "wlan0"),
                new RouteInfo(new IpPrefix("192.0.2.0/24"), null, "wlan0")};
        InetAddress[] dns = {InetAddress.getByName("192.0.2.53"), InetAddress.getByName("192.0.2.54")};
        for (int index = 0; index < 2; index++) {
            properties.addRoute(routes[index]);
            properties.addDnsServer(dns[index]);
            reordered.addRoute(routes[1 - index]);
            reordered.addDnsServer(dns[1 - index]);
        }
        NetworkCapabilities capabilities = Host.capabilities(TRANSPORT_WIFI);
        Network wifi = ShadowNetwork.newInstance(1);
        networks.seed(wifi, capabilities, properties);
        String fingerprint = networks.preferred().routingFingerprint();
        networks.available(wifi);
        networks.capabilities(ShadowNetwork.newInstance(2), capabilities);
        shadowOf(capabilities).removeCapability(NET_CAPABILITY_INTERNET);
        properties.setInterfaceName("wlan9");
        assertEquals(1, networks.snapshot().size());
        assertEquals(fingerprint, networks.preferred().routingFingerprint());
        networks.properties(wifi, reordered);
        assertEquals(fingerprint, networks.preferred().routingFingerprint());
        reordered.setMtu(1280);
        networks.properties(wifi, reordered);
        assertEquals(fingerprint.replace("|0|", "|1280|"), networks.preferred().routingFingerprint());
        networks.clear();
        assertNull(networks.preferred());
    }
}
