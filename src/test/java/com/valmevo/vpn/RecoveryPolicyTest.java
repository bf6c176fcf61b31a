/*
 * The tests drive RecoveryPolicy with a clock read from the field now and a jitter function that
 * returns more than its bound. Time is stepped by hand, and after each event the tests check the
 * action nextAction hands out and the stage string. The helpers keep the call order the policy
 * needs: running goes start, START, coreStarted, and probe moves time on before it pairs
 * beginProbe with finishProbe. A probe is only ever finished with the Probe that its own
 * beginProbe returned.
 */
package com.valmevo.vpn;

import static com.valmevo.vpn.RecoveryPolicy.Action.FAILOVER;
import static com.valmevo.vpn.RecoveryPolicy.Action.NONE;
import static com.valmevo.vpn.RecoveryPolicy.Action.RECONNECT;
import static com.valmevo.vpn.RecoveryPolicy.Action.RESET;
import static com.valmevo.vpn.RecoveryPolicy.Action.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecoveryPolicyTest {
    private long now = 1_000_000;
    // Out of range on purpose: the policy clamps it to a quarter of the delay.
    private final RecoveryPolicy policy = new RecoveryPolicy(() -> now, bound -> bound + 5);

    private void running(boolean failover) {
        policy.start(true, failover);
        assertEquals(START, policy.nextAction());
        policy.coreStarted();
    }

    private void probe(boolean healthy, long after) {
        now += after;
        // finishProbe returns true only for a probe the policy still accepts; the assert makes any
        // refused result fail the calling test.
        assertTrue(policy.finishProbe(policy.beginProbe(), healthy));
    }

    @Test
    public void startsThenReconnectsWithCappedJitteredBackoffAndThirtySecondFloor() {
        policy.start(true);
        assertEquals(START, policy.nextAction());
        assertEquals(NONE, policy.nextAction());
        policy.bootstrapFailed();
        // The expected waits fit a base that doubles from 10 s and is capped at 300 s, plus a
        // quarter for the clamped jitter, raised to a 30 s floor: attempt 2 gives 25 000, raised
        // to 30 000; attempt 3 gives 40 000 + 10 000 = 50 000; attempt 6 gives 300 000 + 75 000 =
        // 375 000.
        long[] waits = {30_000, 30_000, 50_000, 100_000, 200_000, 375_000, 375_000};
        for (int attempt = 1; attempt <= waits.length; attempt++) {
            long wait = policy.retryAfterMs();
            // One millisecond short of the wait still gives NONE, so the reconnect fires exactly
            // when the wait is over.
            now += wait - 1;
            assertEquals(NONE, policy.nextAction());
            now += 1;
            assertEquals(RECONNECT, policy.nextAction());
            assertEquals(attempt, policy.attempt());
            policy.coreFailed();
            assertEquals("retry-wait", policy.stage());
            assertEquals(waits[attempt - 1], policy.retryAfterMs());
        }
    }

    @Test
    public void threeFailedProbesEscalateFailoverThenOneResetThenReconnectAfterGrace() {
        running(true);
        probe(false, 0);
        probe(false, 10_000);
        assertEquals("degraded", policy.stage());
        probe(false, 10_000);
        assertEquals("failover-wait", policy.stage());
        assertEquals(FAILOVER, policy.nextAction());
        // With no alternative found, the policy moves to a reset, due 1 s later.
        policy.alternativesCompleted(false, false);
        assertEquals("reset-wait", policy.stage());
        now += 1_000;
        assertEquals(RESET, policy.nextAction());
        policy.resetCompleted(true);
        // Right after a reset no probe can begin, so the next probes come from the probe helper
        // only after time has moved on.
        assertNull(policy.beginProbe());
        probe(false, 1_000);
        probe(false, 10_000);
        // Failures go on escalating, but inside the 20 s grace after the reset nothing happens.
        assertEquals("degraded", policy.stage());
        probe(false, 10_000);
        // The third failure after the reset leads to a reconnect, not to a second failover or
        // reset.
        assertEquals("retry-wait", policy.stage());
        now += policy.retryAfterMs();
        assertEquals(RECONNECT, policy.nextAction());
    }

    @Test
    public void unansweredProbeExpiresAsFailureAndStaleOrLateProbesAreRefused() {
        running(false);
        RecoveryPolicy.Probe late = policy.beginProbe();
        // Only one probe may be open at a time.
        assertNull(policy.beginProbe());
        // Past 30 s with no answer, the open probe expires and counts as a failure, and its late
        // answer is then refused.
        now += 30_001;
        assertEquals(NONE, policy.nextAction());
        assertEquals("degraded", policy.stage());
        assertFalse(policy.finishProbe(late, true));
        now += 10_000;
        RecoveryPolicy.Probe stale = policy.beginProbe();
        // A network change makes the probe in flight stale.
        policy.networkChanged(true, false);
        assertFalse(policy.finishProbe(stale, true));
        RecoveryPolicy.Probe backwards = policy.beginProbe();
        // A clock that has gone backwards also makes the answer unacceptable.
        now -= 1;
        assertFalse(policy.finishProbe(backwards, true));
    }

    @Test
    public void networkLossWaitsAndAChangedNetworkResetsNoMoreThanEveryFifteenSeconds() {
        running(false);
        // With the network lost, the policy hands out no action and starts no probe until the
        // network is back.
        policy.networkChanged(false, false);
        assertEquals("waiting-network", policy.stage());
        assertEquals(NONE, policy.nextAction());
        assertNull(policy.beginProbe());
        policy.networkChanged(true, false);
        assertEquals("reset-wait", policy.stage());
        assertEquals(1_000, policy.retryAfterMs());
        now += 1_000;
        assertEquals(RESET, policy.nextAction());
        policy.resetCompleted(true);
        now += 5_000;
        // The same network back within a minute of the reset only brings a probe forward.
        policy.networkChanged(true, false);
        assertEquals("checking", policy.stage());
        policy.networkChanged(true, true);
        assertEquals("reset-wait", policy.stage());
        // The reset happened 5 000 ms ago, so a changed network must wait the remaining 10 000 to
        // keep resets 15 s apart.
        assertEquals(10_000, policy.retryAfterMs());
    }

    @Test
    public void twoMinutesHealthyClearAttempts() {
        policy.start(true);
        policy.nextAction();
        policy.coreFailed();
        now += policy.retryAfterMs();
        assertEquals(RECONNECT, policy.nextAction());
        policy.coreStarted();
        // Healthy probes at 0, 30, 60 and 90 s keep the attempt count at 1; the one at 120 s
        // clears it.
        for (int round = 0; round < 4; round++) probe(true, round == 0 ? 0 : 30_000);
        assertEquals("healthy", policy.stage());
        assertEquals(1, policy.attempt());
        probe(true, 30_000);
        assertEquals(0, policy.attempt());
    }
}
