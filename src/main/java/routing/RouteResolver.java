/*
 * Resolves a configured HTTPS entry URL to the URL the shell should load. It follows redirects one
 * request at a time through EntryFetcher and reads and stores cookies through the HttpResponse
 * store. On each hop it reads cookies for the current URL and fetches. It then returns on 200,
 * follows a same-origin redirect, hands off on a cross-host 302, or throws. Some network failures
 * are retried with fixed delays under one elapsed-time budget for the whole chain, and the
 * thread's interrupt flag is checked between steps so a cancelled route stops promptly.
 */
package routing;

import android.webkit.CookieManager;

import http.HttpResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class RouteResolver {
    /**
     * Sleep before the first, second and third retry; its length caps retries at three per
     * resolution, since the retry counter is never reset between redirects.
     */
    public static final long[] retryDelays = {2000L, 4000L, 8000L};

    /**
     * isInterrupted leaves the flag set, so every later check on this thread fails too.
     */
    public static void checkNotCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Route cancelled");
        }
    }

    public static void validateHttpsUrl(URL url) throws IOException {
        // Rejects non-https schemes, an empty host, embedded user info and any explicit port other
        // than 443; getPort returns -1 when no port is given.
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null || url.getPort() != -1 && url.getPort() != 443) {
            throw new IOException("Invalid HTTPS route");
        } else {
            try {
                // Called only to reject URLs that java.net.URI cannot parse, such as ones with
                // unescaped spaces; the result is discarded.
                url.toURI();
            } catch (Exception uriError) {
                throw new IOException("Invalid route URL", uriError);
            }
        }
    }

    public static URL followRedirects(URL initialUrl, String userAgent, HttpResponse cookieStore, EntryFetcher fetcher) throws IOException {
        validateHttpsUrl(initialUrl);
        long started = System.nanoTime();
        // Counts retries already taken and indexes retryDelays.
        int retries = 0;
        URL current = initialUrl;
        int redirects = 0;

        int code;
        // Each outer pass re-reads cookies for the new current URL; at most four same-origin
        // redirects are followed, and after the fourth the loop ends without fetching its target.
        redirectLoop:
        while (redirects < 4) {
            checkNotCancelled();

            String cookies;
            try {
                cookies = ((CookieManager) cookieStore.value).getCookie(current.toString());
            } catch (RuntimeException cookieError) {
                // Cookie store failures surface as CookieReadException, which RouteLoadTask
                // catches apart from other IOExceptions.
                throw new CookieReadException(12);
            }

            while (true) {
                checkNotCancelled();

                HttpResponse response;
                try {
                    response = fetcher.fetch(current, cookies, userAgent);
                } catch (IOException fetchError) {
                    // Checked first so that an interrupt during the request ends the route instead
                    // of being retried.
                    checkNotCancelled();
                    // Retries only unknown-host, socket and socket-timeout errors, and only while
                    // a delay remains and that delay plus the time since resolution began stays
                    // within 20 s. Example: a timeout 13 s in with one retry used needs 4000 +
                    // 13000 = 17000 ms, so it sleeps; at 17 s it would need 21000 and gives up.
                    if (!(fetchError instanceof UnknownHostException) && !(fetchError instanceof SocketException) && !(fetchError instanceof SocketTimeoutException) || retries == retryDelays.length || retryDelays[retries] + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) > 20000L) {
                        throw new RouteException(fetchError);
                    }

                    try {
                        Thread.sleep(retryDelays[retries]);
                        ++retries;
                        // Retries the same URL with the cookie string read before the failure.
                        continue;
                    } catch (InterruptedException interrupted) {
                        // Thread.sleep clears the interrupt flag, so it is restored for callers
                        // before cancellation is reported.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Route cancelled");
                    }
                }

                checkNotCancelled();
                code = response.statusCode;
                List raw = (List) response.data;
                // The final response's Set-Cookie headers are stored for the current URL, and that
                // URL is the result.
                if (code == 200) {
                    cookieStore.storeCookies(current, raw, true);
                    return current;
                }

                switch(code) {
                    case 301:
                    case 302:
                    case 303:
                    case 307:
                    case 308:
                        // A blank or missing Location is an error; a relative one resolves against
                        // the current URL.
                        String location = (String) response.value;
                        if (location == null || location.trim().isEmpty()) {
                            throw new IOException("Missing redirect location");
                        }

                        URL next = new URL(current, location);
                        validateHttpsUrl(next);
                        // Compared against the initial URL, not the previous hop, so any host
                        // change ends following; such a redirect must be a 302, and its target is
                        // returned without being fetched.
                        if (!initialUrl.getProtocol().equalsIgnoreCase(next.getProtocol()) || !initialUrl.getHost().equalsIgnoreCase(next.getHost()) || initialUrl.getDefaultPort() != next.getDefaultPort()) {
                            if (response.statusCode != 302) {
                                throw new IOException("Expected entry assignment (302)");
                            }

                            // Split cookies by whether their domain covers the redirect target host.
                            List<String> own = new ArrayList();
                            List<String> foreign = new ArrayList();
                            String targetHost = next.getHost().toLowerCase(Locale.ROOT);
                            // Each Set-Cookie header is classified by its Domain attribute, or by
                            // the current host when it has none; a leading dot is dropped, and the
                            // last Domain attribute wins.
                            Iterator iterator = raw.iterator();

                            while(iterator.hasNext()) {
                                String header = (String)iterator.next();
                                String domain = current.getHost().toLowerCase(Locale.ROOT);
                                String[] attrs = header.split(";");

                                for(int n = 1; n < attrs.length; ++n) {
                                    String[] pair = attrs[n].trim().split("=", 2);
                                    if (pair.length == 2 && "domain".equalsIgnoreCase(pair[0].trim())) {
                                        domain = pair[1].trim().replaceFirst("^\\.", "").toLowerCase(Locale.ROOT);
                                    }
                                }

                                // Example: target shop.example.com with Domain=.example.com gives
                                // example.com, a suffix match, so the header counts as own;
                                // Domain=other.example.net goes to foreign.
                                if (!targetHost.equals(domain) && !targetHost.endsWith("." + domain)) {
                                    foreign.add(header);
                                } else {
                                    own.add(header);
                                }
                            }

                            // Foreign cookies are stored before own ones, both for the current
                            // URL, each group with a different flag.
                            cookieStore.storeCookies(current, foreign, false);
                            cookieStore.storeCookies(current, own, true);
                            return next;
                        }

                        // Cookies are stored before the next pass reads cookies for the new URL.
                        cookieStore.storeCookies(current, raw, true);
                        current = next;
                        ++redirects;
                        continue redirectLoop;
                    default:
                        // Any other status, including 304 and every 4xx or 5xx code, fails
                        // resolution with that code.
                        throw new HttpStatusException(response.statusCode);
                }
            }
        }

        throw new IOException("Entry redirect loop");
    }
}
