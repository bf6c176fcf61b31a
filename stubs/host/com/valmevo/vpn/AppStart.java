/*
 * Drives TunnelService under Robolectric one simulated second per loop, printing each change of
 * the status notification, each new core with its device setup, and each new core selection, until
 * the service stops itself or the minutes run out.
 */
package com.valmevo.vpn;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the app in Robolectric, its host here, with the stand-ins of stubs/, and prints
 * what it shows and does. Options, as -D properties: profile (a file), auto, apps and unreachable
 * (comma-separated), minutes (simulated).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        Host.install(System.getProperty("apps", "org.telegram.messenger,com.whatsapp").split(","));
        Host.wifi();
        try (UpdateServer server = new UpdateServer(Paths.get("stubs/data/updates.json"))) {
            String profile = Files.readString(Paths.get(System.getProperty("profile", "stubs/data/plain.json")));
            ServiceController<TunnelService> controller = Host.start(profile, Boolean.getBoolean("auto"));
            TunnelService service = controller.get();
            String unreachable = System.getProperty("unreachable", "");
            TunnelCore.unreachable(unreachable.isEmpty() ? new String[0] : unreachable.split(","));
            String shown = null;
            TunnelCore core = null;
            int selections = 0;
            for (int second = 0; second <= Integer.getInteger("minutes", 2) * 60; second++) {
                Host.pass(service, second == 0 ? 0 : 1);
                String text = Host.text(TunnelService.STATUS_ID);
                if (!Objects.equals(text, shown)) System.out.printf("%4d s  notification: %s%n", second, text);
                shown = text;
                if (service.core != core) {
                    core = service.core;
                    selections = 0;
                    VpnDevice device = VpnDevice.established;
                    System.out.printf("%4d s  device: addresses %s, routes %s, allowed apps %s%n", second,
                            device.addresses, device.routes, device.allowedApps);
                    System.out.printf("%4d s  core started on: %s%n", second, core.config.getJSONArray("outbounds")
                            .getJSONObject(0).optString("default", "proxy"));
                }
                for (; core != null && selections < core.selections.size(); selections++) {
                    System.out.printf("%4d s  core selection: %s%n", second, core.selections.get(selections));
                }
                if (shadowOf(service).isStoppedBySelf()) break;
            }
            System.out.println("update notification: " + Objects.toString(Host.await(TunnelService.UPDATE_ID), "none"));
            controller.destroy();
        }
    }
}
