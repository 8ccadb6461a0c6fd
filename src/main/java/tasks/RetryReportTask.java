/*
 * A queued first-open report attempt: scheduleReport puts it on the reporter executor after the
 * attempt's delay, and it runs that attempt through ShellContentActivity.reportFirstOpen.
 */
package tasks;

import android.content.Context;

import com.evnovia.a567vip.ShellContentActivity;

public final class RetryReportTask implements Runnable {
    public final Context context;
    public final int attempt;
    public final int kind;

    public RetryReportTask(Context context, int attempt, int kind) {
        this.context = context;
        this.attempt = attempt;
        this.kind = kind;
    }

    @Override
    public void run() {
        ShellContentActivity.reportFirstOpen(context, attempt);
    }
}
