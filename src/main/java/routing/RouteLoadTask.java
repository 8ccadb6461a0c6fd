/*
 * Resolves the entry URL for one activity generation, writes a copy of the bundled config pointing
 * at it, and hands the stored route to LaunchRouteTask on the UI thread. Work stops silently if
 * the activity's generation changes before or after resolution. Failures map to numeric codes
 * passed to reportError: network causes by exception type, HTTP statuses as 5, cookie errors by
 * their own code, and anything else by the stage reached.
 */
package routing;

import android.webkit.CookieManager;

import com.getcapacitor.CapConfig;
import com.jallarix.routing.ShellRoutingActivity;

import http.HttpResponse;
import launch.LaunchRouteTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouteLoadTask implements Runnable {
    public final CookieManager cookieManager;
    public final CapConfig config;
    public final ShellRoutingActivity activity;
    public final int generation;
    public final String userAgent;

    public RouteLoadTask(
            ShellRoutingActivity activity,
            int generation,
            CapConfig config,
            String userAgent,
            CookieManager cookieManager
    ) {
        this.activity = activity;
        this.generation = generation;
        this.config = config;
        this.userAgent = userAgent;
        this.cookieManager = cookieManager;
    }

    @Override
    public void run() {
        if (!activity.isCurrentGeneration(generation)) {
            return;
        }

        // 6 covers failures before the entry URL is known, such as a malformed server URL or a
        // missing redirect location; it becomes 9 once config handling starts.
        int errorCode = 6;

        try {
            URL serverUrl = new URL(config.getServerUrl());
            URL entryUrl = RouteResolver.followRedirects(
                serverUrl,
                userAgent,
                new HttpResponse(activity, cookieManager, generation),
                new EntryFetcher(activity, generation)
            );

            // Resolution can take seconds with retries, so the generation is checked again before
            // any file is written.
            if (!activity.isCurrentGeneration(generation)) {
                return;
            }

            errorCode = 9;
            JSONObject assetConfig = ShellRoutingActivity.readAssetConfig(activity);
            JSONObject server = assetConfig.getJSONObject("server");
            JSONArray allowedNavigation = server.optJSONArray("allowNavigation");
            // LinkedHashSet keeps the configured order and drops duplicates, so the entry host is
            // appended only if not already listed.
            Set<String> allowedSet = new LinkedHashSet();

            if (allowedNavigation != null) {
                for (int index = 0; index < allowedNavigation.length(); ++index) {
                    allowedSet.add(allowedNavigation.getString(index));
                }
            }

            allowedSet.add(entryUrl.getHost());
            server.put("url", entryUrl.toString());
            server.put("allowNavigation", new JSONArray(allowedSet));
            // A fresh random id gives each route its own directory; mkdirs returns false if
            // creation fails or the directory already exists.
            String routeId = UUID.randomUUID().toString();
            File routeDirectory = ShellRoutingActivity.routeDirectory(activity, routeId);

            if (!routeDirectory.mkdirs()) {
                throw new IOException("Could not store route");
            }

            byte[] content = assetConfig.toString().getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream output = new FileOutputStream(
                new File(routeDirectory, "capacitor.config.json")
            )) {
                output.write(content);
            }

            activity.runOnUiThread(
                new LaunchRouteTask(
                    activity,
                    generation,
                    routeId,
                    2
                )
            );
        } catch (RouteException routeError) {
            // Unknown host is reported as 1, socket timeout as 3 and SSL failure as 4. Any other
            // wrapped cause, such as a non-timeout socket error, is reported as 2.
            Throwable cause = routeError.getCause();
            int code = 2;

            if (cause instanceof UnknownHostException) {
                code = 1;
            } else if (cause instanceof SocketTimeoutException) {
                code = 3;
            } else if (cause instanceof SSLException) {
                code = 4;
            }

            activity.reportError(generation, code, cause);
        } catch (CookieReadException cookieError) {
            activity.reportError(generation, cookieError.code, cookieError);
        } catch (HttpStatusException statusError) {
            // Every status the resolver does not handle is reported as 5; the status itself
            // travels in the exception.
            activity.reportError(generation, 5, statusError);
        } catch (Exception exception) {
            activity.reportError(generation, errorCode, exception);
        }
    }
}
