/*
 * One class in two roles. As an entry response it holds the status code in statusCode, the
 * Location header in value and the Set-Cookie values in data. As the route's cookie store it holds
 * the generation in statusCode, the WebView CookieManager in value and the routing activity in
 * data, and storeCookies writes cookies through CookieWriteTask on the UI thread.
 */
package http;

import android.util.Log;
import android.webkit.CookieManager;

import com.jallarix.routing.ShellRoutingActivity;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import routing.CookieReadException;
import routing.CookieWriteTask;

public final class HttpResponse {
    public final int statusCode;
    public final Object value;
    public final Object data;

    public HttpResponse(int statusCode, String location, List cookies) {
        this.statusCode = statusCode;
        this.value = location;
        this.data = cookies;
    }

    public HttpResponse(ShellRoutingActivity host, CookieManager cookieManager, int generation) {
        this.statusCode = generation;
        this.value = cookieManager;
        this.data = host;
    }

    /**
     * Waits until every cookie has been written; a failed write of a required group ends the
     * route with error 7.
     */
    public void storeCookies(URL url, List cookies, boolean required) throws IOException {
        AtomicBoolean success = new AtomicBoolean(true);
        CountDownLatch latch = new CountDownLatch(cookies.size());
        ((ShellRoutingActivity) data).runOnUiThread(new CookieWriteTask(
                this, statusCode, cookies, (CookieManager) value, url, success, latch));
        try {
            latch.await();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Route cancelled");
        }
        if (required && !success.get()) {
            Log.w("ShellRouting", "APK07 Cookie write failed");
            throw new CookieReadException(7);
        }
    }
}
