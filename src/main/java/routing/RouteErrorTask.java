/*
 * Reports a routing failure for one activity generation and does nothing once that generation is
 * stale. It logs the error name, the exception's class name and any HTTP status, then shows
 * the error screen for it.
 */
package routing;

import android.util.Log;

import androidx.lifecycle.w_2;

import com.jallarix.routing.ShellRoutingActivity;

public final class RouteErrorTask implements Runnable {
    public final ShellRoutingActivity activity;
    public final int generation;
    public final Throwable error;
    public final int errorCode;

    public RouteErrorTask(ShellRoutingActivity activity, int generation, Throwable error, int errorCode) {
        this.activity = activity;
        this.generation = generation;
        this.error = error;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        if (activity.isCurrentGeneration(generation)) {
            // Non-HTTP errors pass 0, which also drops the HTTP suffix; an HttpStatusException
            // with 503 logs "HTTP 503" and shows 503.
            int httpStatus = error instanceof HttpStatusException
                    ? ((HttpStatusException) error).statusCode
                    : 0;
            Log.w(
                "ShellRouting",
                w_2.f(this.errorCode)
                    + " "
                    + error.getClass().getSimpleName()
                    + (httpStatus > 0 ? " HTTP " + httpStatus : "")
            );
            activity.showStatus(this.errorCode, httpStatus);
        }
    }
}
