/*
 * Tests network reachability by asking the injected Request for a delay against two fixed
 * endpoints in turn and returning on the first success. A failure is reduced to a short code, and
 * an interrupt stops the loop before the next attempt.
 */
package com.valmevo.vpn;

import java.io.IOException;
import java.net.SocketTimeoutException;

final class ConnectionProbe {
    interface Request {
        long delay(String url, int timeoutMs) throws Exception;
    }

    static final class Result {
        final boolean reachable;
        final long delay;
        final String error;

        Result(boolean reachable, long delay, String error) {
            this.reachable = reachable;
            this.delay = delay;
            this.error = error;
        }
    }

    static Result check(Request request) {
        // Each attempt gets 8000 ms.
        return check(request, 8000);
    }

    static Result check(Request request, int timeoutMs) {
        String[] urls = {
                "https://www.gstatic.com/generate_204",
                "https://cp.cloudflare.com/generate_204"
        };
        String error = null;
        for (String url : urls) {
            // If the thread is interrupted before the first attempt, error is still null.
            if (Thread.currentThread().isInterrupted()) {
                return new Result(false, -1, error);
            }
            try {
                long delay = request.delay(url, timeoutMs);
                // A negative delay counts as a failure, and because its message doesn't match the
                // codes, it becomes probe_failed.
                if (delay < 0) {
                    throw new IOException("Некорректный результат проверки");
                }
                return new Result(true, delay, null);
            } catch (Exception e) {
                error = e.getMessage();
                // Messages already shaped as probe_http_NNN, probe_timeout or probe_failed pass
                // through; any other message, e.g. "connection refused", is replaced.
                if (error == null || !error.matches("probe_http_[0-9]{3}|probe_timeout|probe_failed")) {
                    error = e instanceof SocketTimeoutException ? "probe_timeout" : "probe_failed";
                }
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag so the next iteration returns early.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // error holds the code from the last attempt.
        return new Result(false, -1, error);
    }

}
