/*
 * Reports a routing failure for one activity generation and does nothing once that generation is
 * stale. It logs the phase, the exception's class name and any HTTP status, then shows status for
 * the phase.
 */
package routing;

import android.util.Log;

import androidx.lifecycle.w_2;

import com.jallarix.routing.ShellRoutingActivity;

public final class RouteErrorTask implements Runnable {
    public final ShellRoutingActivity activity;
    public final int sessionId;
    public final Throwable error;
    public final int phase;

    public RouteErrorTask(ShellRoutingActivity activity, int sessionId, Throwable error, int phase) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.error = error;
        this.phase = phase;
    }

    @Override
    public void run() {
        int generation = this.sessionId;
        ShellRoutingActivity host = this.activity;
        if (host.isCurrentGeneration(generation)) {
            Throwable error = this.error;
            // Non-HTTP errors pass 0, which also drops the HTTP suffix; an HttpStatusException
            // with 503 logs "HTTP 503" and shows 503.
            int httpStatus = error instanceof HttpStatusException
                    ? ((HttpStatusException) error).statusCode
                    : 0;
            Log.w(
                "ShellRouting",
                w_2.f(this.phase)
                    + " "
                    + error.getClass().getSimpleName()
                    + (httpStatus > 0 ? " HTTP " + httpStatus : "")
            );
            host.showStatus(this.phase, httpStatus);
        }
    }
}
