/*
 * Routing through MainActivity as the app joins it, against HTTPS servers on this machine.
 */
package com.jallarix.routing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.TextView;

import com.evnovia.a567vip.MainActivity;
import com.evnovia.a567vip.ShellContentActivity;
import com.getcapacitor.CapConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import launch.LaunchRouteTask;
import routing.HttpStatusException;
import routing.RouteErrorTask;
import routing.RouteLoadTask;
import routing.RouteResolver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
   /**
    * Saved when the class loads so stop() can undo failuresMapToErrorCodes filling every delay
    * with 1.
    */
   private static final long[] DELAYS = RouteResolver.retryDelays.clone();
   private static final String ID = "01234567-89ab-cdef-0123-456789abcdef";
   private static final String E = "entry.a567vip.example";
   private HttpsServer server;
   /**
    * A plain TCP listener used to make the TLS handshake fail.
    */
   private ServerSocket plain;
   /**
    * Set by the test thread and read by the server thread, hence volatile.
    */
   private volatile int hops;
   /**
    * Each request as host plus URI, so tests can check which host got which path.
    */
   private final List<String> requests = new CopyOnWriteArrayList<>();

   @After
   public void stop() throws IOException {
      if (server != null) server.stop(0);
      if (plain != null) plain.close();
      System.arraycopy(DELAYS, 0, RouteResolver.retryDelays, 0, DELAYS.length);
      // Routes can end in ShellContentActivity, which may start the reporter; it is stopped so it
      // cannot outlive the test.
      ShellContentActivity.stopReporter();
   }

   private void serve(HttpHandler handler) throws Exception {
      server = SiteServer.start(exchange -> {
         requests.add(SiteServer.host(exchange) + exchange.getRequestURI());
         handler.handle(exchange);
      });
   }

   /**
    * Idles the main looper on each pass so tasks posted from background threads run, polls every
    * 20 ms, and fails after 15 s.
    */
   public static void await(BooleanSupplier done) throws InterruptedException {
      long end = System.currentTimeMillis() + 15000;
      while (!done.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
   }

   /**
    * Depth first, each view before its children; a non-group view gives a list of itself alone.
    */
   public static List<View> views(View view) {
      List<View> all = new ArrayList<>(List.of(view));
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         all.addAll(views(((ViewGroup) view).getChildAt(i)));
      }
      return all;
   }

   /**
    * Text of every TextView under the content view, one per line; buttons are TextViews, so labels
    * such as "Retry" appear too.
    */
   static String screen(Activity activity) {
      StringBuilder text = new StringBuilder();
      for (View view : views(activity.findViewById(android.R.id.content))) {
         if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
      }
      return text.toString();
   }

   static void awaitScreen(Activity activity, String text) throws InterruptedException {
      await(() -> screen(activity).contains(text));
   }

   /**
    * Clicks the first Button in depth-first order; get() throws when the screen has none.
    */
   static void retry(Activity activity) {
      views(activity.findViewById(android.R.id.content)).stream()
         .filter(view -> view instanceof Button).findFirst().get().performClick();
   }

   static MainActivity main() {
      return Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   /**
    * Opens the routing screen on its APK10 error, giving tests an idle host whose routes they
    * start by hand.
    */
   static ShellRoutingActivity configError() {
      return Robolectric.buildActivity(ShellRoutingActivity.class,
         new Intent().putExtra("com.jallarix.routing.CONFIG_ERROR", true)).setup().get();
   }

   /**
    * Creates the directory if needed and writes the config under the file name the loaders read.
    */
   public static File write(File dir, String json) throws IOException {
      dir.mkdirs();
      Files.writeString(new File(dir, "capacitor.config.json").toPath(), json);
      return dir;
   }

   /** Runs one route load on the activity's executor, as loadShell does, for a config with this URL. */
   static void load(ShellRoutingActivity host, String url, CookieManager cookies) throws IOException {
      // Each call rewrites the same "c" directory under the cache, so one load's config replaces
      // the last.
      File dir = write(new File(host.getCacheDir(), "c"), "{\"server\":{\"url\":\"" + url + "\"}}");
      // Passes the host's current generation so the load's result is acted on; results under an
      // older generation do nothing.
      host.executor.submit(new RouteLoadTask(host, host.generation,
         CapConfig.loadFromFile(host, dir.getPath()), "ua", cookies));
   }

   @Test
   public void wholeRoute() throws Exception {
      serve(exchange -> {
         if (SiteServer.host(exchange).equals(SiteServer.ENTRY_HOST)) {
            // The entry answers 302 to the site with two cookies: one whose Domain covers the
            // a567vip hosts and one for an unrelated domain.
            SiteServer.reply(exchange, 302, "", "Location", "https://site.a567vip.example/play?x=1",
               "Set-Cookie", "sid=abc; Domain=.a567vip.example; Path=/",
               "Set-Cookie", "other=1; Domain=elsewhere.example");
         } else {
            SiteServer.reply(exchange, 200, "{}");
         }
      });
      MainActivity main = main();
      await(main::isFinishing);
      Intent started = shadowOf(main).getNextStartedActivity();
      assertEquals(ShellContentActivity.class.getName(), started.getComponent().getClassName());
      String route = started.getStringExtra("com.jallarix.routing.ROUTE");
      assertTrue(ShellRoutingActivity.routeDirectory(main, route).isDirectory());
      assertEquals(List.of("entry.a567vip.example/"), requests.subList(0, 1));
      // The sid cookie was stored, with its Domain covering the entry host.
      assertTrue(CookieManager.getInstance().getCookie("https://entry.a567vip.example/").contains("sid=abc"));

      ShellContentActivity shell = Robolectric.buildActivity(ShellContentActivity.class, started).setup().get();
      // The content activity loads the redirect target, query string included.
      assertEquals("https://site.a567vip.example/play?x=1",
         shadowOf(shell.getBridge().getWebView()).getLastLoadedUrl());
   }

   @Test
   public void sameOriginRedirectsUpToFourHops() throws Exception {
      // Request n answers with a relative redirect while n <= hops, then 200 if hop cookies came along.
      serve(exchange -> {
         // The serve wrapper records before calling this handler, so the first request sees n = 1.
         int n = requests.size();
         boolean cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains("hop=1");
         // After the last redirect the answer is 200 only if the hop cookie set by an earlier
         // redirect was sent back, else 500.
         if (n > hops) SiteServer.reply(exchange, cookie ? 200 : 500, "");
         else SiteServer.reply(exchange, new int[] {302, 307, 308, 301}[n - 1], "",
            "Location", (n == 1 ? "a/x" : "x") + n, "Set-Cookie", "hop=1");
      });
      // Three redirects and a 200 on the fourth request: the stored route points at /a/x3.
      hops = 3;
      MainActivity main = main();
      await(main::isFinishing);
      String route = shadowOf(main).getNextStartedActivity().getStringExtra("com.jallarix.routing.ROUTE");
      assertEquals("https://entry.a567vip.example/a/x3", CapConfig.loadFromFile(main,
         ShellRoutingActivity.routeDirectory(main, route).getPath()).getServerUrl());
      List<String> chain = List.of(E + "/", E + "/a/x1", E + "/a/x2", E + "/a/x3");
      assertEquals(chain, requests);

      // Four redirects are one too many: the route fails with APK06 and no fifth request is sent.
      hops = 4;
      requests.clear();
      awaitScreen(main(), "APK06: The entry address is not valid.");
      assertEquals(chain, requests);
   }

   @Test
   public void rejectsUnsafeRoutes() throws Exception {
      // Rejected in turn: plain http, a port other than 443, user info, and a space in the path;
      // an explicit :443 passes.
      for (String bad : new String[] {"http://" + E + "/", "https://" + E + ":8443/", "https://u@" + E + "/", "https://" + E + "/a b"}) {
         assertThrows(bad, IOException.class, () -> RouteResolver.validateHttpsUrl(new URL(bad)));
      }
      RouteResolver.validateHttpsUrl(new URL("https://" + E + ":443/"));

      // A 301 from the entry to the site host ends the route with APK06 after the one entry
      // request.
      serve(exchange -> SiteServer.reply(exchange, 301, "", "Location", "https://site.a567vip.example/"));
      awaitScreen(main(), "APK06: The entry address is not valid.");
      assertEquals(List.of(E + "/"), requests);
   }

   @Test
   public void httpStatusScreenRetries() throws Exception {
      serve(exchange -> SiteServer.reply(exchange, 503, "busy"));
      MainActivity main = main();
      // A 503 shows APK05 with the status and a Retry button; clicking it sends a second request.
      awaitScreen(main, "APK05-503: The server answered with an error.\nRetry");
      retry(main);
      await(() -> requests.size() == 2);
   }

   @Test
   public void failuresMapToErrorCodes() throws Exception {
      // Retries wait 1 ms so failing attempts finish quickly.
      Arrays.fill(RouteResolver.retryDelays, 1);
      MainActivity main = main(); // nothing listens on 443
      awaitScreen(main, "APK02: The network connection failed.");
      // A host that cannot be resolved gives APK01.
      load(main, "https://nowhere.example/", CookieManager.getInstance());
      awaitScreen(main, "APK01: The server could not be found.");

      // Loopback port 443 now accepts TCP but answers the client's first bytes with 64 zero bytes,
      // not a TLS reply, so the handshake fails with APK04.
      plain = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"));
      new Thread(() -> {
         try (Socket socket = plain.accept()) {
            socket.getInputStream().read(new byte[8192]);
            socket.getOutputStream().write(new byte[64]);
         } catch (IOException e) {
         }
      }).start();
      retry(main);
      awaitScreen(main, "APK04: A secure connection could not be made.");
   }

   /**
    * Reads throw while failRead is set, and any cookie value starting with "bad" throws on write.
    */
   static class BrokenCookies extends RoboCookieManager {
      volatile boolean failRead;

      @Override
      public String getCookie(String url) {
         if (failRead) throw new IllegalStateException();
         return super.getCookie(url);
      }

      @Override
      public void setCookie(String url, String value, ValueCallback<Boolean> done) {
         if (value.startsWith("bad")) throw new IllegalStateException();
         super.setCookie(url, value, done);
      }
   }

   @Test
   public void cookieFailures() throws Exception {
      // The cross-host 302 sets a cookie whose write fails; its Domain is the request's query.
      serve(exchange -> {
         // The request's query, when present, becomes the cookie's Domain attribute.
         String domain = exchange.getRequestURI().getQuery();
         SiteServer.reply(exchange, 302, "", "Location", "https://site.a567vip.example/",
            "Set-Cookie", "bad=1" + (domain == null ? "" : "; Domain=" + domain));
      });
      ShellRoutingActivity host = configError();
      BrokenCookies cookies = new BrokenCookies();
      // The Domain covers the site host the route moves to, so the failed write ends the route
      // with APK07.
      load(host, "https://" + E + "/?.a567vip.example", cookies);
      awaitScreen(host, "APK07: Cookies could not be saved.");
      cookies.failRead = true;
      // With reads failing the route stops with APK12 before any request, so only the first load's
      // request was seen.
      load(host, "https://" + E + "/", cookies);
      awaitScreen(host, "APK12: Cookies could not be read.");
      assertEquals(1, requests.size());

      // With no Domain the cookie belongs to the entry host, not the target, so its failure is ignored.
      cookies.failRead = false;
      // No Domain makes it an entry-host cookie, so its failed write does not stop the route,
      // which goes on to ShellContentActivity.
      load(host, "https://" + E + "/", cookies);
      await(host::isFinishing);
      assertEquals(ShellContentActivity.class.getName(),
         shadowOf(host).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void configErrorShowsApk10OnlyForRoutingActivity() throws Exception {
      assertTrue(screen(configError()).contains("APK10: The site configuration is missing or invalid."));
      serve(exchange -> SiteServer.reply(exchange, 503, ""));
      // MainActivity ignores the CONFIG_ERROR extra and routes anyway, reaching the 503 screen.
      MainActivity main = Robolectric.buildActivity(MainActivity.class,
         new Intent().putExtra("com.jallarix.routing.CONFIG_ERROR", true)).setup().get();
      awaitScreen(main, "APK05-503");
   }

   @Test
   public void staleResultsDoNothing() throws Exception {
      ShellRoutingActivity host = configError();
      String before = screen(host);
      // Tasks carrying an older generation change neither the screen nor the activity stack.
      new RouteErrorTask(host, host.generation - 1, new HttpStatusException(503), 5).run();
      new LaunchRouteTask(host, host.generation - 1, ID, 2).run();
      assertEquals(before, screen(host));
      assertNull(shadowOf(host).getNextStartedActivity());
      assertFalse(host.isFinishing());
      // The same launch task with the current generation opens the route and finishes the host.
      new LaunchRouteTask(host, host.generation, ID, 2).run();
      assertTrue(host.isFinishing());
   }

   @Test
   public void routeTokens() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      // Route directories live under files/shell-routing/<id>.
      assertEquals(new File(context.getFilesDir(), "shell-routing/" + ID), ShellRoutingActivity.routeDirectory(context, ID));
      // Rejected: null, empty, path traversal, upper case, and slashes in place of dashes.
      for (String bad : new String[] {null, "", "../" + ID.substring(3), ID.toUpperCase(), ID + "/..", "../" + ID, ID.replace('-', '/')}) {
         assertThrows(bad, IOException.class, () -> ShellRoutingActivity.routeDirectory(context, bad));
      }
   }

   @Test
   public void routedConfigNeedsAllowedHostAndPrunesOldRoutes() throws Exception {
      // Built without setup so no lifecycle runs; the activity only serves as a context.
      ShellContentActivity shell = Robolectric.buildActivity(ShellContentActivity.class,
         new Intent().putExtra("com.jallarix.routing.ROUTE", ID)).get();
      File dir = ShellRoutingActivity.routeDirectory(shell, ID);
      File old = write(new File(dir.getParentFile(), "old"), "{}");
      File recent = write(new File(dir.getParentFile(), "recent"), "{}");
      // 25 hours back, older than a day; recent keeps the current time.
      long dayAgo = System.currentTimeMillis() - 25 * 3600_000L;
      new File(old, "capacitor.config.json").setLastModified(dayAgo);
      old.setLastModified(dayAgo);
      String site = "{\"server\":{\"url\":\"https://site.a567vip.example/\",\"allowNavigation\":[\"";
      write(dir, site + E + "\"]}}");
      // A config whose allowNavigation lists only the entry host is refused, and nothing is pruned
      // on that failure.
      assertNull(ShellRoutingActivity.loadRoutedConfig(shell));
      assertTrue(old.exists());
      write(dir, site + "site.a567vip.example\"]}}");
      // A valid load returns its config and deletes the day-old route while keeping the recent
      // one.
      assertEquals("https://site.a567vip.example/", ShellRoutingActivity.loadRoutedConfig(shell).getServerUrl());
      assertFalse(old.exists());
      assertTrue(recent.exists());
   }
}
