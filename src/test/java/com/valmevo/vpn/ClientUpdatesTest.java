package com.valmevo.vpn;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;

public class ClientUpdatesTest {
    private static final String KEY = "a".repeat(64);
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    private final ClientUpdates.Completion completion = (advisory, error) ->
            outcomes.add(error != null ? error : advisory.optString("latest_version") + " " + advisory.optString("profile_status"));

    private static byte[] answer(String status, String reason) {
        return ("{\"schema\":1,\"latest_version\":\"1.10.0\",\"minimum_version\":\"1.2.0\",\"profile_status\":\""
                + status + "\",\"profile_reason\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject profile() throws Exception {
        return new JSONObject().put("profile_key", KEY).put("profile_config", "b".repeat(64));
    }

    private static ClientUpdates waitingFor(CountDownLatch release) {
        return new ClientUpdates((request, deadline, cancellation) -> {
            release.await();
            return answer("current", "none");
        }, Runnable::run, 10_000);
    }

    @Test
    public void requestCarriesTheVersionAndBothHashesOrNeither() throws Exception {
        JSONObject body = new JSONObject(new String(ClientUpdates.request("1.0.0", profile()).body, StandardCharsets.UTF_8));
        assertEquals("android", body.getString("platform"));
        assertEquals(KEY, body.getString("profile_key"));
        assertFalse(ClientUpdates.request("1.0.0", new JSONObject()).hasProfile);
        for (JSONObject bad : List.of(new JSONObject().put("profile_key", KEY), profile().put("profile_config", "XYZ"),
                new JSONObject().put("x", 0))) {
            assertThrows(IOException.class, () -> ClientUpdates.request("1.0.0", bad));
        }
        for (String version : List.of("1.0", "01.0.0", "1.0.123456")) {
            assertThrows(IOException.class, () -> ClientUpdates.request(version, null));
        }
    }

    @Test
    public void responseHoldsExactlyFiveValidFieldsAndAStatusThatFitsTheRequest() throws Exception {
        assertEquals("key_rotated", ClientUpdates.parse(answer("update_required", "key_rotated"), true).getString("profile_reason"));
        assertEquals("none", ClientUpdates.parse(answer("none", "none"), false).getString("profile_status"));
        byte[][] refused = {answer("none", "none"), answer("current", "key_rotated"),
                new String(answer("current", "none")).replace("1.2.0", "2.0.0").getBytes(),
                new String(answer("current", "none")).replace("}", ",\"x\":\"y\"}").getBytes(),
                new String(answer("current", "none")).replace("\"profile_reason\":\"none\"", "\"schema\":1").getBytes(),
                new String(answer("current", "none")).replace("1.10.0", "1.10.\\u00e9").getBytes(), new byte[0]};
        for (byte[] body : refused) assertThrows(Exception.class, () -> ClientUpdates.parse(body, true));
    }

    @Test
    public void runsOneCheckAtATimeAndEveryFailureGivesFailed() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        ClientUpdates updates = waitingFor(release);
        updates.check("1.0.0", profile(), completion);
        updates.check("1.0.0", profile(), completion);
        assertEquals(ClientUpdates.FAILED, outcomes.poll(5, SECONDS));
        release.countDown();
        assertEquals("1.10.0 current", outcomes.poll(5, SECONDS));
        updates.check("1.0", null, completion);
        assertEquals(ClientUpdates.FAILED, outcomes.poll(5, SECONDS));
        ClientUpdates failing = new ClientUpdates((request, deadline, cancellation) -> answer("current", "none"), Runnable::run, 10_000);
        failing.check("1.0.0", null, completion);
        assertEquals(ClientUpdates.FAILED, outcomes.poll(5, SECONDS));
    }

    @Test
    public void timesOutAndNeverCallsBackAfterClose() throws Exception {
        ClientUpdates slow = new ClientUpdates((request, deadline, cancellation) -> {
            Thread.sleep(10_000);
            return answer("current", "none");
        }, Runnable::run, 100);
        slow.check("1.0.0", profile(), completion);
        assertEquals(ClientUpdates.FAILED, outcomes.poll(5, SECONDS));
        CountDownLatch release = new CountDownLatch(1);
        ClientUpdates closed = waitingFor(release);
        closed.check("1.0.0", profile(), completion);
        closed.close();
        release.countDown();
        closed.check("1.0.0", profile(), completion);
        assertNull(outcomes.poll(1, SECONDS));
    }
}
