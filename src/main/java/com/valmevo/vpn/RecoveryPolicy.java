/*
 * Decides, from a clock and a stream of reports, when the VPN core should start, reconnect, reset
 * or fail over, and when health probes may run. Callers poll nextAction(), which marks the policy
 * busy and returns one action. The matching report (coreStarted, coreFailed, resetCompleted or
 * alternativesCompleted) clears busy, and until then nextAction returns NONE. Probes go through
 * beginProbe() and finishProbe(), and epoch is bumped on state changes so a probe begun earlier is
 * rejected. Repeated failures escalate from failover to reset to a reconnect with exponential,
 * jittered backoff, and all methods lock the instance.
 */
package com.valmevo.vpn;

final class RecoveryPolicy {
    static final long BASE_BACKOFF = 5_000;
    static final long MAX_BACKOFF = 300_000;
    static final long MIN_CONNECT_INTERVAL = 30_000;
    static final long RESET_INTERVAL = 15_000;
    static final long NETWORK_RESET_INTERVAL = 60_000;
    static final long RESET_DEBOUNCE = 1_000;
    static final long RESET_GRACE = 20_000;
    static final long PROBE_INTERVAL = 30_000;
    static final long FAILURE_INTERVAL = 10_000;
    static final long STABLE_INTERVAL = 120_000;
    static final long MAX_UNVERIFIED_INTERVAL = 90_000;
    static final long PROBE_MAX_AGE = PROBE_INTERVAL;

    interface Clock { long now(); }
    interface Jitter { long below(long bound); }
    enum Action { NONE, START, RESET, RECONNECT, FAILOVER }

    static final class Probe {
        final long epoch;
        final long sequence;
        final long started;

        Probe(long epoch, long sequence, long started) {
            this.epoch = epoch;
            this.sequence = sequence;
            this.started = started;
        }
    }

    private final Clock clock;
    private final Jitter jitter;
    private boolean enabled;
    private boolean network;
    private boolean running;
    private boolean busy;
    private boolean attempted;
    private boolean resetUsed;
    private boolean reconnect;
    private boolean alternatives;
    private boolean alternativesTried;
    private boolean alternativesPending;
    private long alternativesAfter;
    private int attempts;
    private int failures;
    private long connectAt;
    /**
     * Long.MAX_VALUE means no reset is scheduled, and many checks rely on that value.
     */
    private long resetAt = Long.MAX_VALUE;
    /**
     * Starts one interval in the past so the first connect is not held back by the spacing rule.
     */
    private long lastConnect = -MIN_CONNECT_INTERVAL;
    /**
     * Starts one network-reset interval in the past so a reset is allowed right away after start.
     */
    private long lastReset = -NETWORK_RESET_INTERVAL;
    private long resetGrace;
    private long nextProbe;
    /**
     * -1 means unset; healthySince opens the 120 s stable window.
     */
    private long healthySince = -1L;
    /**
     * -1 means unset; otherwise this holds the time since which the running tunnel has not been
     * confirmed, checked against the 90 s limit.
     */
    private long unverifiedSince = -1L;
    private String stage = "stopped";
    /**
     * Bumped on each state change so probes already issued no longer match.
     */
    private long epoch;
    private long sequence;
    /**
     * Holds the sequence number of the single probe in flight, or 0 when none is in flight.
     */
    private long outstanding;

    RecoveryPolicy(Clock clock, Jitter jitter) {
        this.clock = clock;
        this.jitter = jitter;
    }

    synchronized void start(boolean initialNetwork) { start(initialNetwork, false); }

    synchronized void start(boolean initialNetwork, boolean failoverEnabled) {
        // Calls stop() first, whose epoch bump voids any probe from an earlier run.
        stop();
        enabled = true;
        network = initialNetwork;
        attempted = false;
        resetUsed = false;
        alternatives = failoverEnabled;
        alternativesTried = false;
        alternativesPending = false;
        alternativesAfter = 0;
        attempts = 0;
        failures = 0;
        lastConnect = -MIN_CONNECT_INTERVAL;
        lastReset = -NETWORK_RESET_INTERVAL;
        resetGrace = 0;
        // Lets the first nextAction return START immediately.
        connectAt = clock.now();
        nextProbe = clock.now();
        healthySince = -1L;
        unverifiedSince = -1L;
        stage = initialNetwork ? "starting" : "waiting-network";
    }

    synchronized void stop() {
        enabled = false;
        network = false;
        running = false;
        busy = false;
        reconnect = false;
        resetAt = Long.MAX_VALUE;
        alternativesTried = false;
        alternativesPending = false;
        epoch++;
        outstanding = 0;
        stage = "stopped";
        unverifiedSince = -1L;
    }

    synchronized boolean enabled() { return enabled; }

    synchronized void networkChanged(boolean available) { networkChanged(available, false); }

    synchronized void networkChanged(boolean available, boolean connectedNetworkChanged) {
        if (!enabled) return;
        boolean previous = network;
        network = available;
        epoch++;
        outstanding = 0;
        healthySince = -1L;
        if (!available) {
            alternativesPending = false;
            resetAt = Long.MAX_VALUE;
            unverifiedSince = -1L;
            stage = "waiting-network";
            return;
        }
        // A network change while running opens the verification window if it is not already open.
        if (running && unverifiedSince < 0L) unverifiedSince = clock.now();
        // Branch order sets priority: a pending reconnect wins, then a reset when the connected
        // network changed or came back, then a pending failover, an action in progress, and a
        // scheduled or allowed reset (60 s since the last one); otherwise it probes at once. For
        // example, with the last reset at 0 and the network re-reported available at 30,000 while
        // already up, 30,000 < 60,000, so it only probes.
        if (reconnect) {
            stage = "retry-wait";
        } else if (running && (connectedNetworkChanged || !previous)) {
            scheduleReset();
        } else if (alternativesPending) {
            stage = "failover-wait";
        } else if (running && busy) {
            stage = resetAt != Long.MAX_VALUE ? "reset-wait" : "checking";
        } else if (running && (resetAt != Long.MAX_VALUE || clock.now() - lastReset >= NETWORK_RESET_INTERVAL)) {
            scheduleReset();
        } else if (running) {
            nextProbe = clock.now();
            stage = "checking";
        } else {
            stage = attempted ? "retry-wait" : "starting";
        }
    }

    private void scheduleReset() {
        // Debounced by 1 s and spaced 15 s from the last reset: lastReset 10,000 at now 12,000
        // gives max(13,000, 25,000) = 25,000.
        resetAt = Math.max(clock.now() + RESET_DEBOUNCE, lastReset + RESET_INTERVAL);
        stage = "reset-wait";
    }

    synchronized Action nextAction() {
        long now = clock.now();
        if (!enabled || !network || busy) return Action.NONE;
        // Expires a stale probe first so its failure can escalate in this same call.
        expireProbe(now);
        // When the tunnel has gone 90 s unconfirmed, it fails over if that is enabled, not yet
        // tried and past its cooldown, and reconnects otherwise.
        if (running && !reconnect && unverifiedSince >= 0L
                && now - unverifiedSince >= MAX_UNVERIFIED_INTERVAL) {
            if (alternatives && !alternativesTried && now >= alternativesAfter) {
                alternativesPending = true;
                resetAt = Long.MAX_VALUE;
            } else scheduleReconnect();
        }
        if (running && alternativesPending) {
            alternativesPending = false;
            busy = true;
            alternativesTried = true;
            // Holds off the next failover for 120 s unless alternativesCompleted later moves this
            // time.
            alternativesAfter = now + STABLE_INTERVAL;
            epoch++;
            outstanding = 0;
            stage = "failover";
            return Action.FAILOVER;
        }
        if (running && resetAt != Long.MAX_VALUE && now >= resetAt) {
            resetAt = Long.MAX_VALUE;
            busy = true;
            resetUsed = true;
            lastReset = now;
            // Within 20 s of this reset, escalate() will not turn further failures into a
            // reconnect.
            resetGrace = now + RESET_GRACE;
            healthySince = -1L;
            epoch++;
            outstanding = 0;
            stage = "resetting";
            return Action.RESET;
        }
        // Connects only when the core is not running or a reconnect was requested, the backoff
        // time has arrived, and no reset is waiting.
        if ((running && !reconnect) || now < connectAt || resetAt != Long.MAX_VALUE) return Action.NONE;
        Action action = attempted ? Action.RECONNECT : Action.START;
        // The first START is not counted, while each RECONNECT raises the backoff exponent; the
        // count is capped to avoid overflow.
        if (attempted && attempts < Integer.MAX_VALUE) attempts++;
        busy = true;
        attempted = true;
        reconnect = false;
        running = false;
        lastConnect = now;
        epoch++;
        outstanding = 0;
        stage = action == Action.START ? "starting" : "reconnecting";
        return action;
    }

    synchronized void coreStarted() {
        if (!enabled) return;
        busy = false;
        reconnect = false;
        running = true;
        failures = 0;
        healthySince = -1L;
        alternativesTried = false;
        alternativesPending = false;
        resetAt = Long.MAX_VALUE;
        nextProbe = clock.now();
        stage = network ? "checking" : "waiting-network";
        // Opens the 90 s window within which a healthy probe must arrive.
        unverifiedSince = network ? clock.now() : -1L;
    }

    synchronized void coreFailed() {
        if (!enabled) return;
        running = false;
        busy = false;
        epoch++;
        outstanding = 0;
        scheduleReconnect();
    }

    synchronized void bootstrapFailed() {
        if (!enabled) return;
        // Records an attempt at now, so the next try is a RECONNECT and still keeps the 30 s
        // spacing.
        attempted = true;
        lastConnect = clock.now();
        coreFailed();
    }

    synchronized void resetCompleted(boolean succeeded) {
        if (!enabled) return;
        busy = false;
        // The first probe after a reset waits one debounce period.
        nextProbe = clock.now() + RESET_DEBOUNCE;
        if (!succeeded) scheduleReconnect();
        else stage = network ? "checking" : "waiting-network";
    }

    synchronized void alternativesCompleted(boolean switched, boolean selected) {
        if (!enabled) return;
        busy = false;
        if (selected) {
            // Even when alternatives were selected, a tunnel unconfirmed for 90 s stops trying
            // alternatives and reconnects.
            if (network && running && unverifiedSince >= 0L
                    && clock.now() - unverifiedSince >= MAX_UNVERIFIED_INTERVAL) {
                alternativesTried = true;
                scheduleReconnect();
                return;
            }
            alternativesTried = false;
            alternativesAfter = clock.now();
            stage = !network ? "waiting-network" :
                    resetAt != Long.MAX_VALUE ? "reset-wait" : "checking";
        } else if (switched) {
            failures = 0;
            healthySince = -1L;
            nextProbe = clock.now();
            stage = "checking";
            unverifiedSince = clock.now();
        } else {
            escalate();
        }
    }

    synchronized void requestReconnect() {
        if (!enabled) return;
        alternativesPending = false;
        scheduleReconnect();
    }

    private void escalate() {
        // Escalation ladder: fail over if allowed, else use one reset until a stable period clears
        // resetUsed, else reconnect once the reset grace has passed. Within the grace period,
        // nothing happens.
        if (alternatives && !alternativesTried && clock.now() >= alternativesAfter) {
            alternativesPending = true;
            stage = "failover-wait";
        }
        else if (!resetUsed) scheduleReset();
        else if (clock.now() >= resetGrace) scheduleReconnect();
    }

    private void scheduleReconnect() {
        // Computed only on the first request, so repeated calls do not push the retry later.
        if (!reconnect) {
            // Backoff doubles per attempt: attempts 0 gives 5,000, 3 gives 40,000, and 6 or more
            // gives 320,000, capped to 300,000. With attempts 2, delay is 20,000, spread 5,000 and
            // jitter 0 to 5,000, and connectAt lands no earlier than 30 s after the last connect.
            long delay = Math.min(MAX_BACKOFF, BASE_BACKOFF << Math.min(attempts, 6));
            long spread = delay / 4;
            long extra = Math.max(0L, Math.min(spread, jitter.below(spread + 1)));
            connectAt = Math.max(clock.now() + delay + extra, lastConnect + MIN_CONNECT_INTERVAL);
        }
        reconnect = true;
        resetAt = Long.MAX_VALUE;
        stage = network ? "retry-wait" : "waiting-network";
    }

    synchronized Probe beginProbe() {
        long now = clock.now();
        if (!enabled || !network || !running || busy) return null;
        expireProbe(now);
        // Allows one probe at a time, and none while a reconnect, failover or reset is pending.
        if (reconnect || alternativesPending || resetAt != Long.MAX_VALUE || outstanding != 0 || now < nextProbe)
            return null;
        outstanding = ++sequence;
        // nextProbe doubles as the issue time that expireProbe measures from.
        nextProbe = now;
        return new Probe(epoch, outstanding, now);
    }

    synchronized boolean finishProbe(Probe probe, boolean healthy) {
        long now = clock.now();
        if (enabled && network && running && !busy) expireProbe(now);
        // Rejects late or foreign results: a different epoch or sequence, an age over 30 s, or a
        // clock that has gone backwards.
        if (!enabled || !network || !running || busy || probe == null || probe.epoch != epoch
                || probe.sequence != outstanding || now - probe.started > PROBE_MAX_AGE
                || now < probe.started) return false;
        outstanding = 0;
        nextProbe = now + (healthy ? PROBE_INTERVAL : FAILURE_INTERVAL);
        if (healthy) {
            failures = 0;
            alternativesTried = false;
            unverifiedSince = -1L;
            if (healthySince < 0) healthySince = now;
            // After 120 s of unbroken health, the backoff count and the reset allowance are
            // restored.
            if (now - healthySince >= STABLE_INTERVAL) {
                attempts = 0;
                resetUsed = false;
            }
            stage = "healthy";
        } else {
            if (unverifiedSince < 0L) unverifiedSince = now;
            healthySince = -1L;
            if (failures < Integer.MAX_VALUE) failures++;
            stage = "degraded";
            // The third consecutive failure escalates, and each later one escalates again until a
            // healthy result clears the count.
            if (failures >= 3) escalate();
        }
        return true;
    }

    // A probe left unanswered for too long counts as a failed one.
    private void expireProbe(long now) {
        // Age is measured from nextProbe, which beginProbe set to the issue time.
        if (outstanding != 0 && now - nextProbe > PROBE_MAX_AGE) {
            outstanding = 0;
            // Bumps the epoch so an answer that arrives late is rejected by finishProbe.
            epoch++;
            nextProbe = now + FAILURE_INTERVAL;
            if (unverifiedSince < 0L) unverifiedSince = now;
            healthySince = -1L;
            if (failures < Integer.MAX_VALUE) failures++;
            stage = "degraded";
            if (failures >= 3) escalate();
        }
    }

    synchronized String stage() { return stage; }

    synchronized int attempt() { return attempts; }

    synchronized long retryAfterMs() {
        if (!enabled || !network || busy) return 0;
        // A pending reset takes precedence; a running tunnel with no reconnect needs no wait;
        // otherwise the wait lasts until connectAt.
        long target = resetAt != Long.MAX_VALUE ? resetAt : (running && !reconnect ? clock.now() : connectAt);
        return Math.max(0, target - clock.now());
    }
}
