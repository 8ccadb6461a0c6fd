/*
 * ShellContentActivity started with a stored route, as the app joins it: first-open report against
 * an HTTPS server on this machine, install and Adjust context in the WebView, route changes and
 * config recovery.
 */
package com.evnovia.a567vip;

import static com.jallarix.routing.RoutingTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import app.adjust.AdjustJsBridge;
import app.adjust.AdjustListener;

import com.adjust.sdk.*;
import com.jallarix.routing.RoutingTest;
import com.jallarix.routing.ShellRoutingActivity;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntUnaryOperator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ShellContentActivityTest {
   /**
    * Intent extra that carries a stored route's id; ShellRoutingActivity.routeDirectory turns that
    * id into the directory holding the route's config.
    */
   private static final String ROUTE = "com.jallarix.routing.ROUTE";
   private static final String SITE = "https://site.a567vip.example/";
   /**
    * Copy taken when each test instance is built, because start() overwrites the shared static
    * array and stop() must put the original delays back for later tests.
    */
   private final long[] delays = ShellContentActivity.RETRY_DELAYS_MS.clone();
   private final Context app = RuntimeEnvironment.getApplication();
   /**
    * The same preferences file the activity uses for the install id and the first-open flags, so
    * clearing it or setting a flag decides whether a launch reports.
    */
   private final SharedPreferences prefs = app.getSharedPreferences("apk_install_receipt", 0);
   /**
    * Each first-open request as "METHOD URI BODY"; copy-on-write because the server thread appends
    * while the test thread reads, and its size before an append is the request's index n.
    */
   private final List<String> bodies = new CopyOnWriteArrayList<>();
   private HttpsServer server;

   @Before
   public void start() {
      // Stops any reporter left running by an earlier test so its attempts cannot reach this
      // test's server or change these preferences.
      ShellContentActivity.stopReporter();
      // No report unless a test asks for one.
      prefs.edit().clear().putBoolean("apk_first_open_reported", true).commit();
      // Every retry waits 10 ms, so a whole retry schedule finishes well inside await's 15 s
      // limit.
      for (int i = 0; i < delays.length; i++) ShellContentActivity.RETRY_DELAYS_MS[i] = 10;
   }

   @After
   public void stop() {
      // stop(0) closes the server without waiting for open exchanges.
      if (server != null) server.stop(0);
      ShellContentActivity.stopReporter();
      // Restores the delays saved when this instance was built.
      System.arraycopy(delays, 0, ShellContentActivity.RETRY_DELAYS_MS, 0, delays.length);
   }

   /** Answers the n-th first-open request (from 0) with the status the function gives; 0 drops it. */
   private void serve(IntUnaryOperator status) throws Exception {
      // Tries to bind every 500 ms until it succeeds; the loop ends as soon as server is non-null.
      for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(500)) {
         try {
            server = SiteServer.start(exchange -> {
               // Read before the add, so the first request gets n = 0, the second n = 1, and so
               // on.
               int n = bodies.size();
               bodies.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + SiteServer.body(exchange));
               int code = status.applyAsInt(n);
               // The exchange ends without a response, which the client sees as a failed
               // connection rather than an HTTP status.
               if (code == 0) throw new IllegalStateException("connection dropped");
               SiteServer.reply(exchange, code, "{}");
            });
         } catch (BindException busy) { // another run holds 443
            // Fails only once the 60 s deadline has passed; before that the bind error is
            // swallowed and the loop sleeps and tries again.
            assertTrue("port 443 busy", System.currentTimeMillis() < end);
         }
      }
   }

   /** An intent for a new stored route to url (none stored when url is null). */
   private Intent route(String url) throws Exception {
      // A fresh random lowercase UUID, the form routeDirectory accepts, so each intent names its
      // own directory.
      String id = UUID.randomUUID().toString();
      File dir = ShellRoutingActivity.routeDirectory(app, id);
      if (url != null) {
         // allowNavigation must list the site's host; RoutingTest shows a config that lists only
         // the entry host is refused.
         RoutingTest.write(dir, "{\"server\":{\"url\":\"" + url + "\",\"allowNavigation\":[\"site.a567vip.example\"]}}");
      }
      return new Intent(app, ShellContentActivity.class).putExtra(ROUTE, id);
   }

   /** Starts the activity and waits for its Adjust id reads to come back. */
   private ShellContentActivity launch() throws Exception {
      // setup() drives the activity through create, start and resume.
      ShellContentActivity shell = Robolectric.buildActivity(ShellContentActivity.class, route(SITE)).setup().get();
      // Waits until no retry is pending and the advertising id has been read, so tests see a
      // settled Adjust context.
      await(() -> !shell.retryPending && !shell.gpsAdid.isEmpty());
      return shell;
   }

   /**
    * The server must run before launch; clearing the preferences drops the reported flag start()
    * set, so this launch reports, and the wait ends once the reporter stops for any reason.
    */
   private void report(IntUnaryOperator status) throws Exception {
      serve(status);
      prefs.edit().clear().commit();
      launch();
      await(() -> !ShellContentActivity.reporterRunning.get());
   }

   /**
    * Reads one first-open flag, false when absent; "reported" and "stopped" are the ones checked.
    */
   private boolean flag(String name) {
      return prefs.getBoolean("apk_first_open_" + name, false);
   }

   @Test
   public void firstOpenIsPostedOnceThenMarkedReported() throws Exception {
      report(n -> 200);
      assertEquals(1, bodies.size());
      // A limit of 3 keeps the spaces inside the JSON body in the last piece.
      String[] request = bodies.get(0).split(" ", 3);
      assertEquals("POST /api/open/apkDownload/firstOpen", request[0] + " " + request[1]);
      JSONObject body = new JSONObject(request[2]);
      for (String key : new String[] {"apkTaskId", "downloadKey", "installInstanceId", "packageName"}) {
         assertTrue(key, body.has(key));
      }
      assertEquals("com.evnovia.a567vip", body.getString("packageName"));
      // The id sent must be the one the activity stored in the preferences.
      assertEquals(prefs.getString("apk_install_instance_id", ""), body.getString("installInstanceId"));
      assertTrue(flag("reported"));
      assertFalse(flag("stopped"));

      // With the reported flag now set, a direct attempt sends nothing, so the count stays 1.
      ShellContentActivity.reportFirstOpen(app, 0);
      assertEquals(1, bodies.size());
   }

   @Test
   public void retryableAnswersAreRetriedUntilTheScheduleEnds() throws Exception {
      // 429 then 503 are both retried: one request per entry in RETRY_DELAYS_MS, and neither flag
      // is set, so a later launch may try again.
      report(n -> n == 0 ? 429 : 503);
      assertEquals(ShellContentActivity.RETRY_DELAYS_MS.length, bodies.size());
      assertFalse(flag("reported"));
      assertFalse(flag("stopped"));
   }

   @Test
   public void failedConnectionIsRetried() throws Exception {
      // The first request is dropped and the second answered 200, so exactly two requests are seen
      // and the report ends as reported.
      report(n -> n == 0 ? 0 : 200);
      assertEquals(2, bodies.size());
      assertTrue(flag("reported"));
   }

   @Test
   public void clientErrorStopsReportingOnLaterLaunches() throws Exception {
      // A 404 is not retried: one request, and the stopped flag is set instead of reported.
      report(n -> 404);
      assertEquals(1, bodies.size());
      assertTrue(flag("stopped"));
      assertFalse(flag("reported"));

      // With stopped set, a new launch starts no reporter and a direct attempt sends nothing.
      launch();
      assertFalse(ShellContentActivity.reporterRunning.get());
      ShellContentActivity.reportFirstOpen(app, 0);
      assertEquals(1, bodies.size());
   }

   /** The install context the page was given last, after the launch's tasks up to 15 s have run. */
   private JSONObject installContext(ShellContentActivity shell) throws Exception {
      // Advances the main looper's clock by 15 s, running every task posted with a delay up to
      // then.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
      String script = shadowOf(shell.getBridge().getWebView()).getLastEvaluatedJavascript();
      assertTrue(script.startsWith("(function(ctx){window.__APK_INSTALL_CONTEXT__=ctx;"));
      // Takes the argument from after the last "})(" and drops the two characters that close the
      // call, leaving the JSON object given to the page.
      return new JSONObject(script.substring(script.lastIndexOf("})(") + 3, script.length() - 2));
   }

   @Test
   public void installContextKeepsItsIdAcrossLaunches() throws Exception {
      // Both launches share the preferences, so the second must reuse the id the first created.
      JSONObject first = installContext(launch());
      JSONObject second = installContext(launch());
      String id = first.getString("installInstanceId");
      // The id is "apki_" and 32 lowercase hex digits, and it appears under both the camelCase and
      // snake_case keys.
      assertTrue(id.matches("apki_[0-9a-f]{32}"));
      assertEquals(id, first.getString("install_instance_id"));
      assertEquals(id, second.getString("installInstanceId"));
      assertEquals("com.evnovia.a567vip", second.getString("packageName"));
      assertTrue(second.has("apkTaskId") && second.has("downloadKey"));
   }

   @Test
   public void adjustBridgeIsRegisteredOnceAndReportsReadyIds() throws Exception {
      ShellContentActivity shell = launch();
      WebView web = shell.getBridge().getWebView();
      // The bridge is exposed to page script under this name.
      Object js = shadowOf(web).getJavascriptInterface("AdjustNativeBridge");
      assertTrue(js instanceof AdjustJsBridge);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
      // After 11 s of queued tasks the same object is still registered, so no later step
      // registered a second bridge.
      assertSame(js, shadowOf(web).getJavascriptInterface("AdjustNativeBridge"));

      JSONObject context = new JSONObject(((AdjustJsBridge) js).getContext());
      // Four status fields joined with spaces so one assertion checks them together.
      assertEquals("ready ready adid_ready pending", context.getString("sdk_status") + " "
         + context.getString("identity_status") + " " + context.getString("sdk_reason") + " "
         + context.getString("session_status"));
      assertTrue(context.getString("adid").matches("[0-9a-f]{32}"));
      assertEquals(context.getString("adid"), context.getString("adjust_adid"));
      // The gps_adid in the context is already in normalized form: normalizing it again changes
      // nothing.
      assertEquals(ShellContentActivity.normalizeUuid(context.getString("gps_adid")), context.getString("gps_adid"));
   }

   /**
    * Joins each key's value with a trailing '|'; optString gives "" for a missing key, so ""
    * cannot tell an absent key from an empty one.
    */
   private static String fields(ShellContentActivity shell, String... keys) {
      JSONObject context = shell.buildAdjustContext();
      StringBuilder out = new StringBuilder();
      for (String key : keys) out.append(context.optString(key)).append('|');
      return out.toString();
   }

   @Test
   public void adjustCallbacksChangeTheContext() throws Exception {
      ShellContentActivity shell = launch();
      AdjustListener listener = new AdjustListener(shell);
      String[] event = {"last_event_status", "last_event_reason", "last_event_callback_id"};

      AdjustEventFailure failure = new AdjustEventFailure();
      // Leading spaces, a newline and a 200-character tail: the expected reason collapses the
      // whitespace, trims it and keeps 160 characters ("net down " is 9 plus 151), and the
      // callback id is trimmed and cut to 64.
      failure.message = "  net\n  down " + "m".repeat(200);
      failure.callbackId = " " + "c".repeat(70);
      failure.willRetry = true;
      listener.onEventTrackingFailed(failure);
      assertEquals("retrying|" + ("net down " + "m".repeat(151)) + "|" + "c".repeat(64) + "|", fields(shell, event));
      // A null failure gives rejected/event_failed and removes the callback id key altogether.
      listener.onEventTrackingFailed(null);
      assertEquals("rejected|event_failed||", fields(shell, event));
      assertFalse(shell.buildAdjustContext().has("last_event_callback_id"));

      AdjustEventSuccess success = new AdjustEventSuccess();
      success.message = failure.message;
      success.callbackId = failure.callbackId;
      // The same message and id on success give the same trimmed values with status accepted.
      listener.onEventTrackingSucceeded(success);
      assertEquals("accepted|" + ("net down " + "m".repeat(151)) + "|" + "c".repeat(64) + "|", fields(shell, event));

      AdjustSessionFailure sessionFailure = new AdjustSessionFailure();
      sessionFailure.willRetry = true;
      // willRetry gives retrying; a null failure gives failed.
      listener.onSessionTrackingFailed(sessionFailure);
      assertEquals("retrying|", fields(shell, "session_status"));
      listener.onSessionTrackingFailed(null);
      assertEquals("failed|", fields(shell, "session_status"));
      AdjustSessionSuccess session = new AdjustSessionSuccess();
      // Spaces are trimmed and hex is lowercased; the malformed adid that follows is ignored and
      // leaves the earlier value in place.
      session.adid = " 0123456789ABCDEF0123456789ABCDEF ";
      listener.onSessionTrackingSucceeded(session);
      session.adid = "not-an-adid";
      listener.onSessionTrackingSucceeded(session);
      assertEquals("accepted|0123456789abcdef0123456789abcdef|", fields(shell, "session_status", "adid"));

      AdjustAttribution attribution = new AdjustAttribution();
      attribution.network = "net1";
      // An empty campaign is left out of the context, and the attribution change is pushed to the
      // page as script holding the new network.
      attribution.campaign = "";
      listener.onAttributionChanged(attribution);
      assertEquals("net1||", fields(shell, "network", "campaign"));
      assertFalse(shell.buildAdjustContext().has("campaign"));
      assertTrue(shadowOf(shell.getBridge().getWebView()).getLastEvaluatedJavascript().contains("\"network\":\"net1\""));
   }

   @Test
   public void idsThatAreNotWellFormedAreRejected() {
      // Each is rejected to "": null, blank, all zeros, 31 digits, a non-hex digit, and 33 digits.
      for (String adid : new String[] {null, " ", "0".repeat(32), "0123456789abcdef0123456789abcde",
         "0123456789abcdef0123456789abcdeg", "0123456789abcdef0123456789abcdef0"}) {
         assertEquals(String.valueOf(adid), "", ShellContentActivity.normalizeAdid(adid));
      }
      // Each is rejected: null, the all-zero UUID, no dashes, a non-hex digit, and braces around
      // it.
      for (String uuid : new String[] {null, "00000000-0000-0000-0000-000000000000",
         "0123456789abcdef0123456789abcdef", "01234567-89ab-cdef-0123-456789abcdeg", "{01234567-89ab-cdef-0123-456789abcdef}"}) {
         assertEquals(String.valueOf(uuid), "", ShellContentActivity.normalizeUuid(uuid));
      }
      // Surrounding spaces are trimmed and upper-case hex becomes lower case.
      assertEquals("01234567-89ab-cdef-0123-456789abcdef",
         ShellContentActivity.normalizeUuid(" 01234567-89AB-CDEF-0123-456789ABCDEF "));
   }

   @Test
   public void newRouteRecreatesOnlyWhenTheUrlDiffers() throws Exception {
      // The controller is kept so new intents go to this same instance.
      ActivityController<ShellContentActivity> controller =
         Robolectric.buildActivity(ShellContentActivity.class, route(SITE)).setup();
      ShellContentActivity shell = controller.get();
      // A new route id with the same URL replaces the intent without recreating the activity.
      Intent same = route(SITE);
      controller.newIntent(same);
      shadowOf(Looper.getMainLooper()).idle();
      // A route id with no stored config, and then an intent with no route at all, are both
      // ignored: the intent stays the one set before and the activity lives on.
      controller.newIntent(route(null));
      assertSame(same, shell.getIntent());
      controller.newIntent(new Intent(app, ShellContentActivity.class));
      assertSame(shell, controller.get());
      assertFalse(shell.destroyed);

      // A route whose URL differs makes the activity recreate once the looper runs: the old
      // instance is destroyed and the controller holds a new one.
      controller.newIntent(route(SITE + "play"));
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(shell.destroyed);
      assertNotSame(shell, controller.get());
   }

   @Test
   public void unusableRouteSendsTheUserBackToRouting() throws Exception {
      // A route with no config sends the user to ShellRoutingActivity with RECOVERY set, no route
      // and CONFIG_ERROR false, and this activity finishes.
      ShellContentActivity shell = Robolectric.buildActivity(ShellContentActivity.class, route(null)).setup().get();
      Intent recovery = shadowOf(shell).getNextStartedActivity();
      assertEquals(ShellRoutingActivity.class.getName(), recovery.getComponent().getClassName());
      assertFalse(recovery.hasExtra(ROUTE));
      assertTrue(recovery.getBooleanExtra("com.jallarix.routing.RECOVERY", false));
      assertFalse(recovery.getBooleanExtra("com.jallarix.routing.CONFIG_ERROR", true));
      assertTrue(shell.isFinishing());

      // The recovery intent, pointed back here with an unstored route, fails again; this time the
      // routing screen is asked to show the config error.
      shell = Robolectric.buildActivity(ShellContentActivity.class, recovery.setClass(app, ShellContentActivity.class)
         .putExtra(ROUTE, UUID.randomUUID().toString())).setup().get();
      assertTrue(shadowOf(shell).getNextStartedActivity().getBooleanExtra("com.jallarix.routing.CONFIG_ERROR", false));
   }
}
