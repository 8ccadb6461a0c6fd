/*
 * Writes a list of Set-Cookie values into the WebView cookie manager for one URL, on behalf of one
 * activity generation. Each write reports back through its own CookieWriteCallback. That callback
 * shares the success flag and latch with this task, so a waiting caller learns whether every write
 * was accepted.
 */
package routing;

import android.util.Log;
import android.webkit.CookieManager;

import com.jallarix.routing.ShellRoutingActivity;

import http.HttpResponse;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CookieWriteTask implements Runnable {
    public final HttpResponse cookieStore;
    public final int generation;
    public final List cookies;
    public final CookieManager cookieManager;
    public final URL url;
    public final AtomicBoolean success;
    public final CountDownLatch latch;

    public CookieWriteTask(HttpResponse cookieStore, int generation, List cookies, CookieManager cookieManager, URL url, AtomicBoolean success, CountDownLatch latch) {
        this.cookieStore = cookieStore;
        this.generation = generation;
        this.cookies = cookies;
        this.cookieManager = cookieManager;
        this.url = url;
        this.success = success;
        this.latch = latch;
    }

    @Override
    public final void run() {
        // The activity comes from the cookie store's data field, and its current generation gates
        // all writes.
        ShellRoutingActivity host = (ShellRoutingActivity) this.cookieStore.data;
        if (host.isCurrentGeneration(generation)) {
            try {
                Iterator iterator = cookies.iterator();

                while(iterator.hasNext()) {
                    String cookie = (String)iterator.next();
                    cookieManager.setCookie(url.toString(), cookie, new CookieWriteCallback(success, latch));
                }
            } catch (RuntimeException writeError) {
                Log.w("ShellRouting", "APK07 Cookie write failed: " + writeError.getClass().getSimpleName());
                success.set(false);

                while(latch.getCount() > 0L) {
                    latch.countDown();
                }
            }

        }
    }
}
