/*
 * Sets up the Android side the service runs on: installed packages, a single fixed Wi-Fi network,
 * the service start and simulated time.
 */
package com.valmevo.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part, as Android does it on a device: installed apps, a Wi-Fi network, the start of
 * TunnelService and the passing of time. Used by the start (AppStart) and by the tests.
 */
final class Host {
    static final ConnectivityManager CONNECTIVITY = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    static final NotificationManager NOTIFICATIONS = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    private Host() {
    }

    static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return capabilities;
    }

    static LinkProperties link(String interfaceName, String address) {
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(interfaceName);
        properties.addLinkAddress(new LinkAddress(address));
        return properties;
    }

    /** Leaves one network, a validated Wi-Fi, as the device's only one. */
    static Network wifi() {
        Network network = ShadowNetwork.newInstance(100);
        shadowOf(CONNECTIVITY).clearAllNetworks();
        shadowOf(CONNECTIVITY).addNetwork(network, null);
        shadowOf(CONNECTIVITY).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        shadowOf(CONNECTIVITY).setLinkProperties(network, link("wlan0", "192.0.2.10/24"));
        return network;
    }

    static ServiceController<TunnelService> start(String profile, boolean auto) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TunnelService.class)
                .putExtra(TunnelService.EXTRA_PROFILE, profile).putExtra(TunnelService.EXTRA_AUTO, auto);
        return Robolectric.buildService(TunnelService.class, intent).create().startCommand(0, 1);
    }

    /** Runs what is due, then lets simulated seconds pass, one tick of the service each. */
    static void pass(TunnelService service, int seconds) {
        // Unlike on a device, neither the clock nor the loopers move on their own under
        // Robolectric: each round except the first advances the clock one second, then runs what
        // is due on the service thread's looper before the main one, so seconds=1 gives two
        // rounds.
        for (int second = 0; second <= seconds; second++) {
            if (second > 0) ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            if (service.thread.isAlive()) shadowOf(service.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits, in real time, up to ten seconds for a notification from another thread. */
    static String await(int id) throws InterruptedException {
        for (int round = 0; round < 200 && text(id) == null; round++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text(id);
    }

    static String text(int id) {
        Notification notification = shadowOf(NOTIFICATIONS).getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
