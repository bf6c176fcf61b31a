package com.valmevo.vpn;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * STAND-IN for the device's VPN interface, which Robolectric lacks (its establish() gives null and
 * addAllowedApplication fails): a shadow of VpnService.Builder that records what the app set up
 * and gives a real descriptor, on a temporary file, from establish().
 */
@Implements(VpnService.Builder.class)
public class VpnDevice {
    /** The builder last established. */
    static volatile VpnDevice established;

    final List<String> addresses = new ArrayList<>();
    final List<String> routes = new ArrayList<>();
    final List<String> allowedApps = new ArrayList<>();
    ParcelFileDescriptor descriptor;
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        established = this;
        return descriptor;
    }

    /** The service side of the device: keeps the underlying networks the app set. */
    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        static volatile Network[] underlying;

        @Implementation
        protected boolean setUnderlyingNetworks(Network[] networks) {
            underlying = networks;
            return true;
        }
    }
}
