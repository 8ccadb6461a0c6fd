/*
 * Performs one entry request for RouteResolver and packs the status code, Location header and all
 * Set-Cookie values into an HttpResponse. Redirects are not followed here, so the resolver can
 * inspect each hop. Error statuses are logged but still returned for the resolver to judge.
 */
package routing;

import android.util.Log;

import com.jallarix.routing.ShellRoutingActivity;

import http.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class EntryFetcher {
    public final ShellRoutingActivity activity;
    public final int generation;

    public EntryFetcher(ShellRoutingActivity activity, int generation) {
        this.activity = activity;
        this.generation = generation;
    }

    public final HttpResponse fetch(URL url, String cookies, String userAgent) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection)url.openConnection();
        connection.setInstanceFollowRedirects(false);
        // Connect and read may each take up to 8 s, so one attempt can use a large share of the
        // resolver's 20 s retry budget.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setUseCaches(false);
        connection.setRequestProperty(
                "User-Agent",
                userAgent
        );

        // A null or empty cookie string sends no Cookie header at all.
        if (cookies != null && !cookies.isEmpty()) {
            connection.setRequestProperty(
                    "Cookie",
                    cookies
            );
        }

        try {
            // getResponseCode returns normally for 4xx and 5xx; only connection and protocol
            // failures throw.
            int code = connection.getResponseCode();
            if (code >= 400) {
                Log.w(
                        "ShellRouting",
                        "Entry request returned HTTP " + code
                );
            }

            List<String> cookieHeaders = new ArrayList();
            Iterator<Map.Entry<String, List<String>>> iterator =
                    connection.getHeaderFields().entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, List<String>> header = iterator.next();
                // Header names may differ in case, and the status line's null key simply fails to
                // match; every value of every matching header is kept.
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    cookieHeaders.addAll(header.getValue());
                }
            }

            return new HttpResponse(
                    code,
                    connection.getHeaderField("Location"),
                    cookieHeaders
            );
        } catch (IOException exception) {
            // Failures for a stale generation are rethrown without logging.
            if (activity.isCurrentGeneration(generation)) {
                Log.w(
                        "ShellRouting",
                        "Entry request failed: "
                                + exception
                                .getClass()
                                .getSimpleName()
                );
            }

            throw exception;
        } finally {
            // Runs on success and failure, after the header reads above have finished.
            connection.disconnect();
        }
    }
}
