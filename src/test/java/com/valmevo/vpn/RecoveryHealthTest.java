/*
 * Fake plays both the core client and the clock, so every probe answers at once, is recorded in
 * calls in order, and moves the fake time on by delayCost. The tests change Fake's fields between
 * calls to make DNS fail, make groups time out or make the read-back disagree. They then compare
 * the recorded calls with the exact sequence the helpers must produce. restoreSelection, check and
 * failover all run against the same Fake, and one Progress object carries the failover position
 * from one call to the next.
 */
package com.valmevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class RecoveryHealthTest {
    /** A core that answers at once, from its own clock; tags in down time out. */
    static final class Fake implements RecoveryHealth.Client, RecoveryHealth.Clock {
        /**
         * Groups whose delay probe throws SocketTimeoutException; all other groups answer 42 ms.
         */
        final Set<String> down = new HashSet<>();
        final List<String> calls = new ArrayList<>();
        String current;
        /**
         * When set, selected() reports this instead of current, so the read-back after a select
         * can disagree with it.
         */
        String confirm;
        boolean resolves = true;
        /**
         * Checked before resolves, so a set error wins over the boolean answer.
         */
        Exception dnsError;
        long time;
        /**
         * Added to the clock on every delay call, so one probe can use up a whole budget.
         */
        long delayCost;

        Fake(String current) {
            this.current = current;
        }

        @Override public long now() { return time; }
        @Override public boolean active() { return true; }
        @Override public long delay(String group, String url, int timeout, int budget) throws Exception {
            calls.add("delay " + group);
            time += delayCost;
            if (down.contains(group)) throw new SocketTimeoutException("probe_timeout");
            return 42;
        }
        @Override public boolean dns(String domain, int budget) throws Exception {
            if (dnsError != null) throw dnsError;
            return resolves;
        }
        @Override public void select(String group, int budget) {
            calls.add("select " + group);
            current = group;
        }
        @Override public void closeConnections(int budget) { calls.add("close"); }
        @Override public String selected(int budget) { return confirm != null ? confirm : current; }
    }

    @Test
    public void restoreSelectionClosesConnectionsOnlyAfterTheReadBack() {
        Fake client = new Fake("primary");
        // The group is already current, so the result is true and neither a select nor a close is
        // recorded.
        assertTrue(RecoveryHealth.restoreSelection(client, client, "primary"));
        assertEquals(List.of(), client.calls);
        // A real switch records select first and close second, so connections close only after the
        // read-back has confirmed the new group.
        assertTrue(RecoveryHealth.restoreSelection(client, client, "tls-backup"));
        assertEquals(List.of("select tls-backup", "close"), client.calls);
        client.calls.clear();
        // With the read-back pinned to tls-backup, selecting quic-backup cannot be confirmed: the
        // result is false and close never runs.
        client.confirm = "tls-backup";
        assertFalse(RecoveryHealth.restoreSelection(client, client, "quic-backup"));
        assertEquals(List.of("select quic-backup"), client.calls);
        // RecoveryHealth refuses "auto", but RecoveryProfile accepts it as long as it is in the
        // protocol list passed along.
        assertThrows(IllegalArgumentException.class, () -> RecoveryHealth.restoreSelection(client, client, "auto"));
        Fake auto = new Fake("primary");
        assertTrue(RecoveryProfile.restoreSelection(auto, auto, "auto", List.of("auto")));
        assertEquals(List.of("select auto", "close"), auto.calls);
        assertTrue(RecoveryProfile.restoreSelection(auto, auto, "proxy", List.of("proxy")));
    }

    @Test
    public void checkIsHealthyOnlyWhenHttpAndDnsPass() {
        Fake client = new Fake("primary");
        RecoveryHealth.Result healthy = RecoveryHealth.check(client, client);
        assertTrue(healthy.healthy);
        assertEquals(42, healthy.delay);
        client.resolves = false;
        RecoveryHealth.Result unresolved = RecoveryHealth.check(client, client);
        assertTrue(!unresolved.healthy && unresolved.dnsFailed);
        assertEquals("dns_probe_failed", unresolved.error);
        client.dnsError = new SocketTimeoutException("slow");
        assertEquals("dns_probe_timeout", RecoveryHealth.check(client, client).error);
        client.dnsError = new IOException("refused");
        assertEquals("dns_probe_failed", RecoveryHealth.check(client, client).error);
        // The HTTP probe fails while dnsError is still set, and the result names probe_timeout
        // with dnsFailed false, so the HTTP failure is the one reported.
        client.down.add("proxy");
        RecoveryHealth.Result unreachable = RecoveryHealth.check(client, client);
        assertFalse(unreachable.healthy || unreachable.dnsFailed);
        assertEquals("probe_timeout", unreachable.error);
    }

    @Test
    public void failoverResumesTheRingThroughProgressAndStopsOnAFailedConfirmation() {
        Fake client = new Fake("primary");
        client.confirm = "primary";
        RecoveryHealth.Progress progress = new RecoveryHealth.Progress();
        // tls-backup answers and is selected, but the read-back still says primary, so failover
        // gives null and records no close.
        assertNull(RecoveryHealth.failover(client, client, "primary", RecoveryHealth.PROTOCOLS, progress));
        assertEquals(List.of("delay tls-backup", "select tls-backup"), client.calls);
        client.calls.clear();
        client.confirm = null;
        // The same Progress resumes at quic-backup instead of trying tls-backup again.
        assertEquals("quic-backup", RecoveryHealth.failover(client, client, "primary", RecoveryHealth.PROTOCOLS, progress));
        assertEquals(List.of("delay quic-backup", "select quic-backup", "close"), client.calls);
        client.calls.clear();
        client.down.add("tls-backup");
        // Without a Progress, the ring wraps from quic-backup to primary, which answers first, so
        // the down tls-backup is never probed.
        assertEquals("primary", RecoveryHealth.failover(client, client, "quic-backup"));
        assertEquals(List.of("delay primary", "select primary", "close"), client.calls);
    }

    @Test
    public void budgetExpiresAndASlowAnswerFailsTheProbe() throws Exception {
        Fake client = new Fake("primary");
        RecoveryHealth.Budget budget = new RecoveryHealth.Budget(client, 1_000);
        // The clock is at 0 against a deadline of 1 000, so 500 fits whole; at 900 only the 100 ms
        // left are granted.
        assertEquals(500, budget.limit(500));
        client.time = 900;
        assertEquals(100, budget.limit(500));
        client.time = 1_000;
        assertThrows(SocketTimeoutException.class, () -> budget.limit(500));
        // A clock behind the start also counts as expired.
        client.time = -1;
        assertThrows(SocketTimeoutException.class, () -> budget.limit(500));
        client.time = 0;
        // The single probe uses up the whole round, so check fails as probe_timeout even though
        // the fake answers 42; the one recorded delay call shows there is no retry.
        client.delayCost = RecoveryHealth.ROUND_BUDGET;
        RecoveryHealth.Result late = RecoveryHealth.check(client, client);
        assertFalse(late.healthy);
        assertEquals("probe_timeout", late.error);
        assertEquals(List.of("delay proxy"), client.calls);
    }

    @Test
    public void probeFallsBackToTheSecondEndpointAndPassesOnlyKnownCodes() {
        List<String> urls = new ArrayList<>();
        ConnectionProbe.Result second = ConnectionProbe.check((url, timeout) -> {
            urls.add(url);
            // Only the first endpoint fails. Its reset falls through to the second URL, whose 7 ms
            // answer is the result.
            if (urls.size() == 1) throw new IOException("reset");
            return 7;
        });
        assertTrue(second.reachable);
        assertEquals(7, second.delay);
        assertEquals(2, new HashSet<>(urls).size());
        // An IOException whose message is already a probe code passes through unchanged; any other
        // IOException becomes probe_failed, and a timeout becomes probe_timeout.
        Exception[] errors = {new IOException("probe_http_503"), new IOException("boom"), new SocketTimeoutException("read")};
        String[] codes = {"probe_http_503", "probe_failed", "probe_timeout"};
        for (int index = 0; index < errors.length; index++) {
            Exception error = errors[index];
            assertEquals(codes[index], ConnectionProbe.check((url, timeout) -> { throw error; }).error);
        }
        // A negative delay counts as a failure, not as a measurement.
        assertEquals("probe_failed", ConnectionProbe.check((url, timeout) -> -1).error);
    }

    @Test
    public void dnsChoiceRotatesOncePerBuild() {
        RecoveryHealth.DnsChoice choice = new RecoveryHealth.DnsChoice("proxy-dns",
                List.of("dns-google", "other", "dns-quad9", "proxy-dns"));
        assertEquals("proxy-dns", choice.forBuild());
        // Two failures before the next build move the choice by one step only: proxy-dns, then
        // dns-quad9, then dns-google, then back to proxy-dns. "other" is never picked.
        choice.failed();
        choice.failed();
        assertEquals("dns-quad9", choice.forBuild());
        assertEquals("dns-quad9", choice.forBuild());
        choice.failed();
        assertEquals("dns-google", choice.forBuild());
        choice.failed();
        assertEquals("proxy-dns", choice.forBuild());
    }
}
