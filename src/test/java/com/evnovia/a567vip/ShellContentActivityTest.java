/*
 * ShellContentActivity started on a stored route, as ShellRoutingActivity hands it over: the
 * routed page, the first-open report, the install and Adjust context and route changes.
 */
package com.evnovia.a567vip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.adjust.AdjustJsBridge;
import app.adjust.AdjustListener;
import app.adjust.ShellTask;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.jallarix.routing.ShellRoutingActivity;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
   private final long[] delays = ShellContentActivity.RETRY_DELAYS_MS.clone();
   private final List<String> posts = new CopyOnWriteArrayList<>();
   private final ConcurrentLinkedQueue<Integer> answers = new ConcurrentLinkedQueue<>();
   private HttpsServer server;

   @Before
   public void start() throws Exception {
      ShellContentActivity.stopReporter();
      for (int i = 1; i < delays.length; i++) ShellContentActivity.RETRY_DELAYS_MS[i] = 10;
      // Answers each first-open POST with the next queued status (200 once empty); 0 drops it.
      server = SiteServer.start(exchange -> {
         posts.add(SiteServer.body(exchange));
         Integer status = answers.poll();
         if (status != null && status == 0) exchange.close();
         else SiteServer.reply(exchange, status == null ? 200 : status, "{}");
      });
   }

   @After
   public void stop() {
      server.stop(0);
      ShellContentActivity.stopReporter();
      System.arraycopy(delays, 0, ShellContentActivity.RETRY_DELAYS_MS, 0, delays.length);
   }

   private static Intent route(String url) throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      String id = UUID.randomUUID().toString();
      File dir = ShellRoutingActivity.routeDirectory(context, id);
      dir.mkdirs();
      String host = url.replaceAll("https://([^/]*).*", "$1");
      Files.writeString(new File(dir, "capacitor.config.json").toPath(),
         "{\"server\":{\"url\":\"" + url + "\",\"allowNavigation\":[\"" + host + "\"]}}");
      return new Intent(context, ShellContentActivity.class).putExtra("com.jallarix.routing.ROUTE", id);
   }

   private static ShellContentActivity launch() throws Exception {
      return Robolectric.buildActivity(ShellContentActivity.class, route("https://site.a567vip.example/")).setup().get();
   }

   private static void await(BooleanSupplier done) throws InterruptedException {
      long end = System.currentTimeMillis() + 15000;
      while (!done.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
         Thread.sleep(20);
      }
   }

   private static SharedPreferences receipt() {
      return RuntimeEnvironment.getApplication().getSharedPreferences("apk_install_receipt", Context.MODE_PRIVATE);
   }

   private void report(Integer... statuses) throws Exception {
      receipt().edit().clear().commit();
      posts.clear();
      answers.clear();
      answers.addAll(List.of(statuses));
      launch();
      await(() -> !ShellContentActivity.reporterRunning.get());
   }

   @Test
   public void firstOpenReportedOnce() throws Exception {
      ShellContentActivity activity = launch();
      assertEquals("https://site.a567vip.example/", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
      await(() -> receipt().getBoolean("apk_first_open_reported", false));
      JSONObject body = new JSONObject(posts.get(0));
      for (String key : new String[] {"apkTaskId", "downloadKey", "installInstanceId"}) {
         assertFalse(key, body.getString(key).isEmpty());
      }
      assertEquals("com.evnovia.a567vip", body.getString("packageName"));
      launch();
      Thread.sleep(300);
      assertEquals(1, posts.size());
   }

   @Test
   public void firstOpenRetryRules() throws Exception {
      report(503, 0, 200);
      assertEquals(3, posts.size());
      assertTrue(receipt().getBoolean("apk_first_open_reported", false));
      report(404);
      assertEquals(1, posts.size());
      assertTrue(receipt().getBoolean("apk_first_open_stopped", false));
      report(503, 503, 503, 503, 503, 503);
      assertEquals(ShellContentActivity.RETRY_DELAYS_MS.length, posts.size());
      assertFalse(receipt().getBoolean("apk_first_open_reported", false));
      assertFalse(receipt().getBoolean("apk_first_open_stopped", false));
   }

   private static String installId(ShellContentActivity activity) {
      new ShellTask(activity, 5).run();
      String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
      assertTrue(script.contains("window.__APK_INSTALL_CONTEXT__=ctx"));
      Matcher id = Pattern.compile("\"installInstanceId\":\"(apki_[0-9a-f]{32})\"").matcher(script);
      assertTrue(id.find());
      return id.group(1);
   }

   @Test
   public void installContextKeepsItsId() throws Exception {
      assertEquals(installId(launch()), installId(launch()));
   }

   @Test
   public void adjustContextBecomesReady() throws Exception {
      ShellContentActivity activity = launch();
      await(() -> "ready".equals(activity.buildAdjustContext().optString("identity_status")));
      Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AdjustNativeBridge");
      new ShellTask(activity, 6).run();
      assertSame(bridge, shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AdjustNativeBridge"));
      await(() -> activity.gpsAdid != null && !activity.gpsAdid.isEmpty() && activity.adid != null);
      JSONObject context = new JSONObject(((AdjustJsBridge) bridge).getContext());
      assertEquals("ready", context.getString("sdk_status"));
      assertEquals(activity.adid, context.getString("adjust_adid"));
      assertEquals(32, context.getString("adid").length());
      assertEquals(activity.gpsAdid, context.getString("gps_adid"));
   }

   @Test
   public void adjustCallbacksChangeTheContext() throws Exception {
      ShellContentActivity activity = launch();
      AdjustListener listener = new AdjustListener(activity);
      AdjustEventFailure failure = new AdjustEventFailure();
      failure.willRetry = true;
      failure.message = "  net\n  down ";
      failure.callbackId = " cb ";
      listener.onEventTrackingFailed(failure);
      JSONObject context = activity.buildAdjustContext();
      assertEquals("retrying/net down/cb", context.getString("last_event_status") + "/"
         + context.getString("last_event_reason") + "/" + context.getString("last_event_callback_id"));
      listener.onEventTrackingFailed(null);
      assertEquals("rejected event_failed", activity.lastEventStatus + " " + activity.lastEventReason);
      listener.onEventTrackingSucceeded(null);
      assertEquals("accepted event_accepted", activity.lastEventStatus + " " + activity.lastEventReason);

      AdjustSessionSuccess session = new AdjustSessionSuccess();
      session.adid = " 0123456789ABCDEF0123456789ABCDEF ";
      listener.onSessionTrackingSucceeded(session);
      session.adid = "";
      listener.onSessionTrackingSucceeded(session);
      assertEquals("0123456789abcdef0123456789abcdef", activity.adid);
      assertEquals("accepted", activity.sessionStatus);
      listener.onSessionTrackingFailed(new AdjustSessionFailure());
      assertEquals("failed", activity.buildAdjustContext().getString("session_status"));

      AdjustAttribution attribution = new AdjustAttribution();
      attribution.network = "organic";
      listener.onAttributionChanged(attribution);
      context = activity.buildAdjustContext();
      assertEquals("organic", context.getString("network"));
      assertFalse(context.has("campaign"));
   }

   @Test
   public void idsAreNormalized() {
      assertEquals("", ShellContentActivity.normalizeAdid("00000000000000000000000000000000"));
      assertEquals("", ShellContentActivity.normalizeAdid("0123456789abcdef0123456789abcde"));
      assertEquals("", ShellContentActivity.normalizeAdid(null));
      assertEquals("", ShellContentActivity.normalizeUuid("00000000-0000-0000-0000-000000000000"));
      assertEquals("", ShellContentActivity.normalizeUuid("0123456789abcdef0123456789abcdef"));
      assertEquals("", ShellContentActivity.normalizeUuid("g1234567-89ab-cdef-0123-456789abcdef"));
   }

   @Test
   public void routeChangesAndRecovery() throws Exception {
      ActivityController<ShellContentActivity> controller =
         Robolectric.buildActivity(ShellContentActivity.class, route("https://site.a567vip.example/")).setup();
      ShellContentActivity first = controller.get();
      controller.newIntent(route("https://site.a567vip.example/"));
      shadowOf(Looper.getMainLooper()).idle();
      assertSame(first, controller.get());
      assertFalse(first.destroyed);
      controller.newIntent(route("https://other.a567vip.example/"));
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(first.destroyed);

      Intent missing = new Intent(RuntimeEnvironment.getApplication(), ShellContentActivity.class)
         .putExtra("com.jallarix.routing.ROUTE", UUID.randomUUID().toString());
      ShellContentActivity lost = Robolectric.buildActivity(ShellContentActivity.class, missing).setup().get();
      Intent recovery = shadowOf(lost).getNextStartedActivity();
      assertEquals(ShellRoutingActivity.class.getName(), recovery.getComponent().getClassName());
      assertTrue(recovery.getBooleanExtra("com.jallarix.routing.RECOVERY", false));
      assertFalse(recovery.getBooleanExtra("com.jallarix.routing.CONFIG_ERROR", true));
      assertFalse(recovery.hasExtra("com.jallarix.routing.ROUTE"));
      assertTrue(lost.isFinishing());
   }
}
