/*
 * Runs at most one update-advisory check at a time. check validates the caller's version and
 * optional profile hashes into a small JSON body, a single worker thread sends it through the
 * Transport, and parse strictly validates the reply before the Completion receives it through the
 * Dispatcher. A timer started with each job fails it once timeoutMs passes. Both the timer and the
 * worker go through finish, so whichever reaches it first under the lock decides the result. close
 * stops the executors, cancels any live connection and suppresses every completion not yet
 * delivered.
 */
package com.valmevo.vpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ClientUpdates implements AutoCloseable {
    static final String ENDPOINT = "https://updates.example/vpn/client/status/";
    static final String APPS_PAGE = "https://updates.example/vpn/apps/";
    /**
     * Bounds request bodies both in request() and again in HttpsTransport.execute.
     */
    static final int MAX_REQUEST = 1024;
    /**
     * Enforced three times: on the declared content length, while reading, and again in parse.
     */
    static final int MAX_RESPONSE = 16 * 1024;
    /**
     * Also the upper limit for the constructor's timeoutMs and for every socket timeout that
     * remaining() hands out.
     */
    static final int TIMEOUT_MS = 10_000;
    static final String FAILED = "Проверка обновлений временно недоступна";
    /**
     * Guards current, closed and each Job's timeout and finished fields; the runnables posted to
     * the dispatcher take it too, so a completion never runs concurrently with close.
     */
    private final Object lock = new Object();
    private final Transport transport;
    private final Dispatcher dispatcher;
    private final int timeoutMs;
    private final ThreadPoolExecutor worker;
    private final ThreadPoolExecutor canceller;
    private final ScheduledThreadPoolExecutor timer;
    /**
     * The job in flight. It is set in check and cleared only by the dispatched completion or by
     * close, so a second check stays rejected until the first result has actually been delivered.
     */
    private Job current;
    private boolean closed;

    ClientUpdates(Dispatcher dispatcher) {
        this(new HttpsTransport(), dispatcher, TIMEOUT_MS);
    }

    ClientUpdates(Transport transport, Dispatcher dispatcher, int timeoutMs) {
        // timeoutMs must lie in 1..TIMEOUT_MS, so 0 or 15000 is refused.
        if (transport == null || dispatcher == null || timeoutMs < 1 || timeoutMs > TIMEOUT_MS) {
            throw new IllegalArgumentException("Invalid advisory configuration");
        }
        this.transport = transport;
        this.dispatcher = dispatcher;
        this.timeoutMs = timeoutMs;
        // Daemon threads, so a pending check doesn't keep the JVM alive.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "vpn-update-advisory");
            thread.setDaemon(true);
            return thread;
        };
        // One thread plus a one-slot queue lets a new job wait behind a task that finish has
        // already resolved but that is still unwinding, e.g. after a timeout; anything beyond that
        // is aborted, and check reports it as FAILED.
        worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1), factory, new ThreadPoolExecutor.AbortPolicy());
        // Disconnects run here rather than on the timer thread or on the thread calling close.
        canceller = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1), factory, new ThreadPoolExecutor.AbortPolicy());
        timer = new ScheduledThreadPoolExecutor(1, factory);
        // Cancelled timeouts are removed from the queue, and pending delayed tasks are dropped on
        // shutdown, so no timeout fires after close.
        timer.setRemoveOnCancelPolicy(true);
        timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /**
     * Reports bad input and a busy state as FAILED through the dispatcher rather than by throwing;
     * a null completion or a closed instance ends the call with no callback at all.
     */
    void check(String currentVersion, JSONObject profile, Completion completion) {
        if (completion == null) {
            return;
        }
        final Request request;
        try {
            // Validation runs before taking the lock, so a bad version or profile fails without
            // disturbing a job already in flight.
            request = request(currentVersion, profile);
        } catch (Exception ignored) {
            reject(completion);
            return;
        }
        synchronized (lock) {
            if (closed) {
                return;
            }
            // A concurrent call is never queued; it gets FAILED while the running job continues.
            if (current != null) {
                reject(completion);
                return;
            }
            Job job = new Job(completion);
            current = job;
            // One deadline is shared by the timer, the transport and the post-check below, so
            // every stage spends the same timeoutMs budget instead of getting a fresh one.
            final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            try {
                // The timer first fails the job, then disconnects and interrupts the worker; since
                // finish has already set finished, the worker's later success or FAILED is
                // ignored.
                job.timeout = timer.schedule(() -> {
                    finish(job, null, FAILED);
                    cancelConnection(job);
                    Future<?> task = job.work;
                    if (task != null) {
                        task.cancel(true);
                    }
                }, timeoutMs, TimeUnit.MILLISECONDS);
                // The timer thread may fire before this assignment; in that case only the
                // connection cancellation reaches the worker, which is why work is volatile and
                // checked for null there.
                job.work = worker.submit(() -> {
                    try {
                        byte[] body = transport.execute(request.body, deadline, job.cancellation);
                        // A body that arrives after the deadline is discarded even though the
                        // transport returned it.
                        if (System.nanoTime() >= deadline) {
                            throw new IOException("Deadline");
                        }
                        // The reply is judged against whether the request carried a profile.
                        finish(job, parse(body, request.hasProfile), null);
                    } catch (Exception ignored) {
                        finish(job, null, FAILED);
                    }
                });
            } catch (Exception ignored) {
                // A failure to schedule or submit, for example after the executors were shut down,
                // becomes FAILED.
                finish(job, null, FAILED);
            }
        }
    }

    /**
     * Posts FAILED without touching current, so a job already in flight is unaffected; closed is
     * checked when the runnable runs, not when it is posted.
     */
    private void reject(Completion completion) {
        dispatcher.post(() -> {
            synchronized (lock) {
                if (!closed) {
                    completion.complete(null, FAILED);
                }
            }
        });
    }

    /**
     * Works in two phases. Under the lock, the first call for a job marks it finished and cancels
     * its timer; the later calls, calls for a replaced job and calls after close do nothing.
     * Clearing current and calling the completion happen later on the dispatcher, and are skipped
     * if close ran or another job took over in between.
     */
    private void finish(Job job, JSONObject advisory, String error) {
        synchronized (lock) {
            if (closed || current != job || job.finished) {
                return;
            }
            job.finished = true;
            if (job.timeout != null) {
                // cancel(false) is used because this may be running on the timer thread itself.
                job.timeout.cancel(false);
            }
            dispatcher.post(() -> {
                synchronized (lock) {
                    if (closed || current != job) {
                        return;
                    }
                    // current is cleared before the callback, so a completion may start a new
                    // check from inside complete; the monitor is reentrant.
                    current = null;
                    job.completion.complete(advisory, error);
                }
            });
        }
    }

    @Override
    public void close() {
        Job job;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            job = current;
            current = null;
            if (job != null && job.timeout != null) {
                job.timeout.cancel(false);
            }
        }
        // Interrupts the worker first; remaining() in HttpsTransport checks the interrupt flag
        // between steps.
        worker.shutdownNow();
        if (job != null) {
            if (job.work != null) {
                job.work.cancel(true);
            }
            // Runs before canceller.shutdown below, so the disconnect task is still accepted.
            cancelConnection(job);
        }
        timer.shutdownNow();
        // shutdown rather than shutdownNow, so an already queued disconnect still runs.
        canceller.shutdown();
    }

    private void cancelConnection(Job job) {
        // cancel marks the cancellation even when no connection is attached yet, so a later attach
        // disconnects at once.
        HttpsURLConnection connection = job.cancellation.cancel();
        if (connection == null) {
            return;
        }
        try {
            // A rejected disconnect is ignored; the transport's own finally block still
            // disconnects when execute ends.
            canceller.execute(() -> {
                try {
                    connection.disconnect();
                } catch (RuntimeException ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Builds {"schema":1,"platform":"android","version":...}, plus both profile fields when
     * present. The profile must be null, empty, or hold exactly profile_key and profile_config.
     * For example, {"profile_key": k} alone makes hasProfile true with no config and is refused,
     * and a third key fails the length check.
     */
    static Request request(String currentVersion, JSONObject profile) throws Exception {
        // Called only to validate; it throws for anything but three dotted numbers.
        versionParts(currentVersion);
        boolean hasProfile = profile != null && profile.has("profile_key");
        if (hasProfile != (profile != null && profile.has("profile_config"))
                || (profile != null && profile.length() > 2)) {
            throw new IOException("Payload");
        }
        if (profile != null) {
            Iterator<String> keys = profile.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"profile_key".equals(key) && !"profile_config".equals(key)) {
                    throw new IOException("Payload");
                }
            }
        }
        JSONObject json = new JSONObject()
                .put("schema", 1)
                .put("platform", "android")
                .put("version", currentVersion);
        if (hasProfile) {
            Object profileKey = profile.get("profile_key");
            Object configHash = profile.get("profile_config");
            // Each value must be a String of exactly 64 lowercase hex characters; uppercase hex or
            // any other type is refused.
            if (!(profileKey instanceof String) || !(configHash instanceof String)
                    || !((String) profileKey).matches("[0-9a-f]{64}")
                    || !((String) configHash).matches("[0-9a-f]{64}")) {
                throw new IOException("Payload");
            }
            json.put("profile_key", profileKey)
                    .put("profile_config", configHash);
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        if (body.length > MAX_REQUEST) {
            throw new IOException("Payload");
        }
        return new Request(body, hasProfile);
    }

    /**
     * Decodes strictly as UTF-8, so malformed bytes throw, and parses with FlatJson. The object
     * must have exactly five keys: schema equal to 1 and four strings. Returns a fresh JSONObject
     * holding only these validated values.
     */
    static JSONObject parse(byte[] body, boolean expectProfile) throws Exception {
        if (body == null || body.length == 0 || body.length > MAX_RESPONSE) {
            throw new IOException("Response");
        }
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body))
                .toString();
        Map<String, Object> root = new FlatJson(text).read();
        // FlatJson yields the bare 1 as Long 1, so a schema sent as the string "1" fails.
        if (root.size() != 5 || !Long.valueOf(1).equals(root.get("schema"))) {
            throw new IOException("Schema");
        }
        String latest = string(root, "latest_version");
        String minimum = string(root, "minimum_version");
        int[] latestParts = versionParts(latest);
        int[] minimumParts = versionParts(minimum);
        // Compares component by component up to the first difference. With latest 1.2.0, minimum
        // 1.1.9 stops at index 1 (1 < 2) and passes, minimum 1.3.0 throws there, and equal
        // versions pass.
        for (int index = 0; index < 3; index++) {
            if (minimumParts[index] > latestParts[index]) {
                throw new IOException("Version");
            }
            if (minimumParts[index] < latestParts[index]) {
                break;
            }
        }
        String profileStatus = string(root, "profile_status");
        String profileReason = string(root, "profile_reason");
        // Allowed pairs: none or current with reason none; update_required with
        // configuration_changed or key_rotated; access_disabled with itself; unknown with
        // unrecognized.
        boolean valid = ("none".equals(profileStatus) && "none".equals(profileReason))
                || ("current".equals(profileStatus) && "none".equals(profileReason))
                || ("update_required".equals(profileStatus)
                && ("configuration_changed".equals(profileReason) || "key_rotated".equals(profileReason)))
                || ("access_disabled".equals(profileStatus) && "access_disabled".equals(profileReason))
                || ("unknown".equals(profileStatus) && "unrecognized".equals(profileReason));
        // Status none is required exactly when no profile was sent; a profiled request answered
        // with none, or an unprofiled one answered with current, is refused.
        if (!valid || "none".equals(profileStatus) == expectProfile) {
            throw new IOException("Profile status");
        }
        return new JSONObject()
                .put("schema", 1)
                .put("latest_version", latest)
                .put("minimum_version", minimum)
                .put("profile_status", profileStatus)
                .put("profile_reason", profileReason);
    }

    /**
     * An absent key and a non-string value such as the Long 1 both throw.
     */
    private static String string(Map<String, Object> map, String key) throws IOException {
        Object value = map.get(key);
        if (!(value instanceof String)) {
            throw new IOException("Type");
        }
        return (String) value;
    }

    /**
     * Each part is 0 or up to five digits with no leading zero, so parseInt cannot overflow. The
     * longest accepted form, 99999.99999.99999, is exactly 17 characters, and 1.02.3 is refused.
     */
    private static int[] versionParts(String version) throws IOException {
        if (version == null || version.length() > 17 || !version.matches(
                "(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})")) {
            throw new IOException("Version");
        }
        int[] result = new int[3];
        String[] parts = version.split("\\.");
        result[0] = Integer.parseInt(parts[0]);
        result[1] = Integer.parseInt(parts[1]);
        result[2] = Integer.parseInt(parts[2]);
        return result;
    }

    /**
     * Must return the whole response body or throw; it receives the absolute deadline on the
     * System.nanoTime scale and a Cancellation to register its connection with.
     */
    interface Transport {
        byte[] execute(byte[] request, long deadlineNanos, Cancellation cancellation) throws Exception;
    }

    interface Dispatcher {
        void post(Runnable runnable);
    }

    interface Completion {
        void complete(JSONObject advisory, String error);
    }

    /**
     * Passes the live connection between the worker and a cancelling thread; every access
     * synchronizes on the instance.
     */
    static final class Cancellation {
        private HttpsURLConnection connection;
        private boolean cancelled;

        /**
         * Attaching after cancel disconnects the new connection and throws, which covers the case
         * where cancel runs before the connection is registered.
         */
        synchronized void attach(HttpsURLConnection value) throws IOException {
            if (cancelled) {
                value.disconnect();
                throw new IOException("Cancelled");
            }
            connection = value;
        }

        /**
         * Clears only a matching connection, so a stale detach cannot drop a newer one.
         */
        synchronized void detach(HttpsURLConnection value) {
            if (connection == value) {
                connection = null;
            }
        }

        /**
         * Returns the connection to disconnect, or null; the caller disconnects outside this
         * monitor.
         */
        HttpsURLConnection cancel() {
            synchronized (this) {
                cancelled = true;
                HttpsURLConnection value = connection;
                connection = null;
                return value;
            }
        }
    }

    interface ConnectionFactory {
        HttpsURLConnection open(URL url) throws IOException;
    }

    /**
     * POSTs to ENDPOINT with redirects and caches off. Any status but 200, a content type other
     * than JSON with an optional UTF-8 charset, or a body over MAX_RESPONSE is a failure. The
     * deadline is checked between steps, and each socket timeout is set to the time left.
     */
    static final class HttpsTransport implements Transport {
        private final ConnectionFactory connections;

        HttpsTransport() {
            this(url -> (HttpsURLConnection) url.openConnection());
        }

        HttpsTransport(ConnectionFactory connections) {
            this.connections = connections;
        }

        @Override
        public byte[] execute(byte[] request, long deadlineNanos, Cancellation cancellation) throws Exception {
            if (request == null || request.length > MAX_REQUEST) {
                throw new IOException("Request size");
            }
            HttpsURLConnection connection = connections.open(new URL(ENDPOINT));
            try {
                // Registered right after opening so cancel can reach it; the finally block
                // detaches and disconnects on every exit.
                cancellation.attach(connection);
                // With redirects off, a 3xx reply is just a non-200 status and fails.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(remaining(deadlineNanos));
                connection.setReadTimeout(remaining(deadlineNanos));
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-store");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(request.length);
                try (OutputStream output = connection.getOutputStream()) {
                    remaining(deadlineNanos);
                    output.write(request);
                    remaining(deadlineNanos);
                }
                // Refreshed because writing the body used part of the budget.
                connection.setReadTimeout(remaining(deadlineNanos));
                int status = connection.getResponseCode();
                remaining(deadlineNanos);
                if (status != 200) {
                    throw new IOException("HTTP status");
                }
                String type = connection.getContentType();
                // Accepts e.g. "application/json" or "Application/JSON; charset=UTF-8"; any other
                // charset or parameter is refused.
                if (type == null || !type.matches("(?i)application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?\\s*")) {
                    throw new IOException("Content type");
                }
                // An unknown length reads as -1 and passes here; the loop below then enforces the
                // cap.
                if (connection.getContentLengthLong() > MAX_RESPONSE) {
                    throw new IOException("Response size");
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        // Each read may wait only for the time left, so a slow sender cannot
                        // stretch the total past the deadline.
                        connection.setReadTimeout(remaining(deadlineNanos));
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // 16384 bytes in total are accepted, and one byte more fails.
                        if (output.size() + read > MAX_RESPONSE) {
                            throw new IOException("Response size");
                        }
                        output.write(buffer, 0, read);
                    }
                    remaining(deadlineNanos);
                    return output.toByteArray();
                }
            } finally {
                cancellation.detach(connection);
                connection.disconnect();
            }
        }

        /**
         * Throws once the deadline has passed or the thread is interrupted, which is how an
         * interrupt is noticed between steps. The result is clamped to 1..TIMEOUT_MS ms: 400 µs
         * left gives 1 rather than 0, which sockets treat as no timeout, and 25 s left gives
         * 10000.
         */
        private static int remaining(long deadlineNanos) throws IOException {
            long remaining = deadlineNanos - System.nanoTime();
            if (remaining <= 0 || Thread.currentThread().isInterrupted()) {
                throw new IOException("Deadline");
            }
            return (int) Math.min(TIMEOUT_MS, Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
        }
    }

    /**
     * Holds the validated body and whether it carries a profile; parse uses the flag to check the
     * reply's profile status.
     */
    static final class Request {
        final byte[] body;
        final boolean hasProfile;
        Request(byte[] body, boolean hasProfile) {
            this.body = body;
            this.hasProfile = hasProfile;
        }
    }

    /**
     * Per-check state; timeout and finished are guarded by the outer lock, and work is also read
     * by the timer thread.
     */
    private static final class Job {
        final Cancellation cancellation = new Cancellation();
        final Completion completion;
        volatile Future<?> work;
        ScheduledFuture<?> timeout;
        boolean finished;

        Job(Completion completion) {
            this.completion = completion;
        }
    }

    // Strict parser for a flat object of short ASCII strings and the number 1.
    private static final class FlatJson {
        final String text;
        int position;

        FlatJson(String text) {
            this.text = text;
        }

        /**
         * Accepts {} or string keys mapped to a string or the bare digit 1; a duplicate key, a
         * sixth key or trailing text throws. For "schema": 10, the 1 is read, then take(',') sees
         * 0 and expect('}') fails.
         */
        Map<String, Object> read() throws IOException {
            Map<String, Object> result = new HashMap<>();
            expect('{');
            if (take('}')) {
                end();
                return result;
            }
            do {
                String key = quoted();
                expect(':');
                skip();
                Object value;
                if (position < text.length() && text.charAt(position) == '"') {
                    value = quoted();
                } else if (position < text.length() && text.charAt(position++) == '1') {
                    value = 1L;
                } else {
                    throw new IOException("JSON");
                }
                if (result.put(key, value) != null || result.size() > 5) {
                    throw new IOException("JSON");
                }
            } while (take(','));
            expect('}');
            end();
            return result;
        }

        String quoted() throws IOException {
            expect('"');
            StringBuilder builder = new StringBuilder();
            while (position < text.length()) {
                char value = text.charAt(position++);
                if (value == '"') {
                    return builder.toString();
                }
                if (value == '\\') {
                    if (position >= text.length()) {
                        throw new IOException("JSON");
                    }
                    char escaped = text.charAt(position++);
                    if (escaped == 'u') {
                        if (position + 4 > text.length()) {
                            throw new IOException("JSON");
                        }
                        int codePoint = 0;
                        for (int index = 0; index < 4; index++) {
                            char hex = text.charAt(position++);
                            int digit;
                            if (hex >= '0' && hex <= '9') {
                                digit = hex - '0';
                            } else if (hex >= 'a' && hex <= 'f') {
                                digit = hex - 'a' + 10;
                            } else if (hex >= 'A' && hex <= 'F') {
                                digit = hex - 'A' + 10;
                            } else {
                                digit = -1;
                            }
                            if (digit < 0) {
                                throw new IOException("JSON");
                            }
                            codePoint = (codePoint << 4) | digit;
                        }
                        value = (char) codePoint;
                    } else if (escaped == 'b') {
                        value = '\b';
                    } else if (escaped == 'f') {
                        value = '\f';
                    } else if (escaped == 'n') {
                        value = '\n';
                    } else if (escaped == 'r') {
                        value = '\r';
                    } else if (escaped == 't') {
                        value = '\t';
                    } else if (escaped == '"' || escaped == '\\' || escaped == '/') {
                        value = escaped;
                    } else {
                        throw new IOException("JSON");
                    }
                } else if (value < 0x20) {
                    throw new IOException("JSON");
                }
                if (value > 127 || builder.length() >= 64) {
                    throw new IOException("JSON");
                }
                builder.append(value);
            }
            // The text ended without a closing quote.
            throw new IOException("JSON");
        }

        /**
         * Skips only the four JSON whitespace characters.
         */
        void skip() {
            while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
        }

        boolean take(char expected) {
            skip();
            if (position < text.length() && text.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        void expect(char expected) throws IOException {
            if (!take(expected)) {
                throw new IOException("JSON");
            }
        }

        void end() throws IOException {
            skip();
            if (position != text.length()) {
                throw new IOException("JSON");
            }
        }
    }
}
