/*
 * Runs proxy health checks, protocol failover and selection restore against a Client, each bounded
 * by a Budget read from an injected Clock. Every Client call is wrapped in guard() before and
 * after and is followed by budget.limit(1). A cancelled client, an interrupted thread or a spent
 * budget therefore ends the sequence with an exception. The entry points turn that exception into
 * false, null or a failed Result. Progress carries the failover position from one call to the
 * next, and DnsChoice rotates DNS tags after reported failures.
 */
package com.valmevo.vpn;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class RecoveryHealth {
    static final long FAILOVER_BUDGET = 40_000;
    static final long RESTORE_BUDGET = 6_000;
    static final long ROUND_BUDGET = 28_000;
    static final List<String> PROTOCOLS = Collections.unmodifiableList(
            Arrays.asList("primary", "tls-backup", "quic-backup")
    );

    interface Client {
        boolean active();
        long delay(String group, String url, int timeout, int budget) throws Exception;
        boolean dns(String domain, int budget) throws Exception;
        void select(String group, int budget) throws Exception;
        void closeConnections(int budget) throws Exception;
        String selected(int budget) throws Exception;
    }

    interface Clock { long now(); }

    private static void guard(Client client) throws InterruptedIOException {
        // Throws when the client is no longer active or the thread has been interrupted, so
        // callers stop between steps.
        if (!client.active() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Probe cancelled");
        }
    }

    static boolean restoreSelection(Client client, Clock clock, String selector) {
        // Accepts the three protocol names and the two listed entry names; any other selector is
        // rejected before the client is called.
        if (!PROTOCOLS.contains(selector) && !"entry-1".equals(selector)
                && !"entry-2".equals(selector)) {
            throw new IllegalArgumentException("Unknown protocol");
        }
        Budget budget = new Budget(clock, RESTORE_BUDGET);
        try {
            guard(client);
            String current = client.selected(budget.limit(1500));
            guard(client); budget.limit(1);
            // When the selector is already active, returns at once without closing connections.
            if (selector.equals(current)) return true;
            guard(client); client.select(selector, budget.limit(1500));
            guard(client); budget.limit(1);
            String confirmed = client.selected(budget.limit(1500));
            guard(client); budget.limit(1);
            // A selection that did not take effect reports false and leaves connections open.
            if (!selector.equals(confirmed)) return false;
            guard(client); client.closeConnections(budget.limit(1500));
            guard(client); budget.limit(1);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    static Result check(Client client, Clock clock) {
        Budget budget = new Budget(clock);
        ConnectionProbe.Result http = ConnectionProbe.check((url, timeout) -> {
            guard(client);
            // Each probe call gets at most 9 s of the 28 s round, and the request timeout leaves 1
            // s of that for the client. For example, 5,000 ms remaining gives a limit of 5,000 and
            // a timeout of at most 4,000, never below 1.
            int limit = budget.limit(9_000);
            long result = client.delay("proxy", url,
                    Math.min(timeout, Math.max(1, limit - 1_000)), limit);
            guard(client); budget.limit(1);
            return result;
        });
        // DNS is tried only after the HTTP probe passed; otherwise the probe's error is passed on.
        if (!http.reachable) return new Result(false, false, -1, http.error);
        try {
            guard(client);
            // Builds a new random label on each call, so no two checks ask for the same name.
            boolean resolved = client.dns(
                    "valmevo" + UUID.randomUUID().toString().replace("-", "") + ".example.com",
                    budget.limit(9_500));
            guard(client); budget.limit(1);
            // healthy and dnsFailed are opposites on this path, and the HTTP delay is kept even
            // when DNS fails.
            return new Result(resolved, !resolved, http.delay,
                    resolved ? null : "dns_probe_failed");
        } catch (Exception error) {
            // Budget expiry from limit() is a SocketTimeoutException, so it reports a timeout
            // rather than a failure.
            return new Result(false, true, -1,
                    error instanceof SocketTimeoutException ? "dns_probe_timeout" : "dns_probe_failed");
        }
    }

    /**
     * Remembers, for the last current protocol, which candidate a failover should try first next
     * time, so repeated failovers from the same protocol rotate through the candidates instead of
     * retrying one.
     */
    static final class Progress {
        private String current;
        private String next;

        synchronized void clear() { current = null; next = null; }

        // First entry after current in ring order that isn't the skipped one.
        private static String successor(String current, String skipped,
                                        List<String> protocols) {
            // With [primary, tls-backup, quic-backup], current and skipped both set to tls-backup
            // gives quic-backup. A current not in the list gives index -1, so the scan starts at
            // the first entry. The result is null only if every entry equals skipped.
            int start = protocols.indexOf(current);
            for (int offset = 1; offset <= protocols.size(); offset++) {
                String candidate = protocols.get((start + offset) % protocols.size());
                if (!candidate.equals(skipped)) return candidate;
            }
            return null;
        }

        private synchronized String next(String current, List<String> protocols) {
            // The stored choice is reused only for the same current protocol, only while it is
            // still a candidate, and only if it differs from current.
            if (Objects.equals(this.current, current) && protocols.contains(next) && !current.equals(next)) {
                return next;
            }
            return successor(current, current, protocols);
        }

        private synchronized void attempted(String current, String protocol, List<String> protocols) {
            this.current = current;
            // After trying tls-backup from primary, next becomes quic-backup; after quic-backup,
            // primary is skipped and tls-backup comes next.
            next = successor(protocol, current, protocols);
        }
    }

    static String failover(Client client, Clock clock, String current) {
        return failover(client, clock, current, PROTOCOLS);
    }

    static String failover(Client client, Clock clock, String current, List<String> protocols) {
        return failover(client, clock, current, protocols, new Progress());
    }

    static String failover(Client client, Clock clock, String current,
                           List<String> protocols, Progress progress) {
        List<String> order = new ArrayList<>(protocols);
        // Candidates must include current, all come from PROTOCOLS, and contain no duplicates.
        if (!order.contains(current) || !PROTOCOLS.containsAll(order)
                || new HashSet<>(order).size() != order.size()) {
            throw new IllegalArgumentException("Unknown protocol candidates");
        }
        Budget budget = new Budget(clock, FAILOVER_BUDGET);
        String start = progress.next(current, order);
        if (start == null) return null;
        int startIndex = order.indexOf(start);
        for (int offset = 0; offset < order.size(); offset++) {
            String protocol = order.get((startIndex + offset) % order.size());
            if (protocol.equals(current)) continue;
            boolean[] attempted = {false};
            if (ConnectionProbe.check((url, timeout) -> {
                guard(client);
                int limit = budget.limit(8_500);
                if (!attempted[0]) {
                    // Progress is recorded on the first probe call, before the client is asked, so
                    // even a failing probe moves the next failover past this protocol.
                    progress.attempted(current, protocol, order);
                    attempted[0] = true;
                }
                long result = client.delay(protocol, url,
                        Math.min(timeout, Math.max(1, limit - 500)), limit);
                guard(client); budget.limit(1);
                return result;
            }).reachable) {
                try {
                    guard(client);
                    client.select(protocol, budget.limit(2_000));
                    guard(client); budget.limit(1);
                    // A reachable candidate that cannot be selected and confirmed ends the
                    // failover with null, and later candidates are not tried.
                    if (!protocol.equals(client.selected(budget.limit(2_000)))) return null;
                    guard(client); budget.limit(1);
                    client.closeConnections(budget.limit(2_000));
                    guard(client); budget.limit(1);
                    return protocol;
                } catch (Exception error) {
                    return null;
                }
            }
        }
        return null;
    }

    static final class DnsChoice {
        private final List<String> tags = new ArrayList<>();
        private int index;
        private boolean pending;

        /**
         * The preferred tag comes first, then the fallbacks in a fixed order when offered and not
         * already present. For example, preferring dns-quad9 with all three available gives
         * [dns-quad9, proxy-dns, dns-google].
         */
        DnsChoice(String preferred, Collection<String> available) {
            tags.add(preferred);
            for (String tag : Arrays.asList("proxy-dns", "dns-quad9", "dns-google")) {
                if (!tags.contains(tag) && available.contains(tag)) tags.add(tag);
            }
        }

        /**
         * Only flags the failure; several calls before the next build still advance by one step.
         */
        synchronized void failed() { pending = true; }

        synchronized String forBuild() {
            if (pending) {
                // Wraps back to the preferred tag after the last fallback.
                index = (index + 1) % tags.size();
                pending = false;
            }
            return tags.get(index);
        }
    }

    static final class Budget {
        final Clock clock;
        final long started;
        final long duration;

        Budget(Clock clock) {
            this(clock, ROUND_BUDGET);
        }

        Budget(Clock clock, long duration) {
            this.clock = clock;
            this.duration = duration;
            started = clock.now();
        }

        int limit(int maximum) throws SocketTimeoutException {
            // A remaining time above duration means the clock reads earlier than the start, and
            // both that case and exhaustion throw. Otherwise the result is the smaller of maximum
            // and the time left, so 3,000 ms left with a maximum of 9,000 gives 3,000.
            long remaining = duration - (clock.now() - started);
            if (remaining <= 0 || remaining > duration) {
                throw new SocketTimeoutException("probe_timeout");
            }
            return (int) Math.min(maximum, remaining);
        }
    }

    /**
     * delay is -1 when the HTTP probe fails or the DNS step throws; error is null when healthy.
     */
    static final class Result {
        final boolean healthy;
        final boolean dnsFailed;
        final long delay;
        final String error;

        Result(boolean healthy, boolean dnsFailed, long delay, String error) {
            this.healthy = healthy;
            this.dnsFailed = dnsFailed;
            this.delay = delay;
            this.error = error;
        }
    }
}
