package com.valmevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class CoreControllerTest {
    @After
    public void answerAgain() {
        TunnelCore.unreachable();
    }

    @Test
    public void probesAndFailoverRunThroughTheCoresApi() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        JSONObject config = RecoveryProfileTest.profile("selector").put("experimental", new JSONObject().put("clash_api",
                new JSONObject().put("external_controller", "127.0.0.1:" + port).put("secret", "s3cret")));
        RecoveryHealth.Clock clock = System::currentTimeMillis;
        try (TunnelCore core = TunnelCore.start(config.toString(), 0)) {
            CoreController controller = new CoreController(core, port, "s3cret");
            assertTrue(RecoveryHealth.check(controller, clock).healthy);
            TunnelCore.unreachable("primary");
            RecoveryHealth.Result down = RecoveryHealth.check(controller, clock);
            assertFalse(down.healthy);
            assertEquals("probe_timeout", down.error);
            assertEquals("tls-backup", RecoveryProfile.failover(controller, clock, "primary", RecoveryHealth.PROTOCOLS));
            assertEquals(List.of("tls-backup"), core.selections);
            assertEquals(1, core.connectionsClosed);
            assertTrue(RecoveryHealth.check(controller, clock).healthy);
            assertEquals("probe_http_404", assertThrows(IOException.class,
                    () -> controller.delay("nowhere", "https://www.gstatic.com/generate_204", 1_000, 1_000)).getMessage());
            assertEquals("probe_http_400", assertThrows(IOException.class, () -> controller.select("direct", 1_000)).getMessage());
            assertEquals("probe_http_401", assertThrows(IOException.class,
                    () -> new CoreController(core, port, "guess").selected(1_000)).getMessage());
        }
    }
}
