/*
 * advice starts TunnelService with a profile, optionally alongside an UpdateServer that serves
 * stubs/data/updates.json. It waits through Host.await for the update notification's text and
 * returns it. The finally block destroys the service and closes the server even when the wait
 * fails. The tests compare that text for a known profile, an unrecognized one and an unreachable
 * server, and check that tapping the notification opens the apps page.
 */
package com.valmevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Before
    public void device() {
        Host.install("org.telegram.messenger", "com.whatsapp");
        Host.wifi();
    }

    private static String advice(String profile, boolean serving) throws Exception {
        // With no server listening, the check has nothing to reach and must report failure.
        UpdateServer server = serving ? new UpdateServer(Paths.get("stubs/data/updates.json")) : null;
        ServiceController<TunnelService> controller = Host.start(profile, false);
        try {
            return Host.await(TunnelService.UPDATE_ID);
        } finally {
            controller.destroy();
            if (server != null) server.close();
        }
    }

    @Test
    public void aKnownProfileOnAnOlderVersionHearsOfTheLatestAndTheTapOpensTheAppsPage() throws Exception {
        assertEquals("Доступна версия 1.1.0", advice(TunnelServiceTest.read("plain"), true));
        // Sending the notification's content intent stands for the user's tap.
        shadowOf(Host.NOTIFICATIONS).getNotification(TunnelService.UPDATE_ID).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(ClientUpdates.APPS_PAGE, opened.getDataString());
    }

    @Test
    public void anUnknownProfileHearsItsStatus() throws Exception {
        // One changed character in this fragment makes the profile unrecognized, and the text adds
        // the profile status after the version.
        String unknown = TunnelServiceTest.read("selector").replace("4dcfe56c", "5dcfe56c");
        assertEquals("Доступна версия 1.1.0; Профиль: unknown (unrecognized)", advice(unknown, true));
    }

    @Test
    public void withTheServerDownTheNotificationSaysTheCheckFailed() throws Exception {
        assertEquals(ClientUpdates.FAILED, advice(TunnelServiceTest.read("plain"), false));
    }
}
