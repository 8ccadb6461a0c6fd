/*
 * Completion callback for one cookie write: any result but Boolean.TRUE, including null, clears
 * the shared success flag and logs. Every call counts the latch down once, so success stays true
 * only if all writes report true.
 */
package routing;

import android.util.Log;
import android.webkit.ValueCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CookieWriteCallback implements ValueCallback {
    public final AtomicBoolean success;
    public final CountDownLatch latch;

    public CookieWriteCallback(AtomicBoolean success, CountDownLatch latch) {
        this.success = success;
        this.latch = latch;
    }

    @Override
    public final void onReceiveValue(Object value) {
        if (!Boolean.TRUE.equals(value)) {
            this.success.set(false);
            Log.w("ShellRouting", "APK07 Cookie write rejected");
        }

        this.latch.countDown();
    }
}
