/*
 * Hosts a Capacitor bridge whose configuration comes from ShellRoutingActivity.loadRoutedConfig,
 * and hands control back to ShellRoutingActivity with recovery extras when no configuration can be
 * loaded. onCreate initializes the Adjust SDK with AdjustListener callbacks and registers a
 * default network callback. It also posts ShellTask runnables of several kinds at staggered delays
 * on the main looper. It starts a one-time first-open report on a static single-thread scheduled
 * executor, guarded by reporterRunning and reporterLock and shared across activity instances. That
 * report POSTs install data over HTTPS and queues RetryReportTask on the RETRY_DELAYS_MS schedule
 * until a 2xx, a permanent stop, or the end of the schedule. The volatile fields hold SDK,
 * identity and event state, which buildAdjustContext turns into a JSON object.
 */
package com.evnovia.a567vip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.jallarix.routing.ShellRoutingActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.adjust.ShellTask;
import app.adjust.AdjustListener;
import app.adjust.NetworkChangeCallback;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.RetryReportTask;

public class ShellContentActivity extends BridgeActivity {
  /**
   * reportFirstOpen only posts here after checking that it parses as an https URL with a non-empty
   * host and no user info.
   */
  private static final String APK_FIRST_OPEN_URL = "https://www.firstopen.example/api/open/apkDownload/firstOpen";
  private static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
  private static final String ADJUST_ENVIRONMENT = "production";
  /**
   * Base64-encoded JSON build context; loadFirstOpenPayload decodes it, and reportFirstOpen reads
   * apkTaskId, downloadKey and attribution_provider from the result.
   */
  private static final String BUILD_CONTEXT_ENCODED = "eyJwbGF0Zm9ybSI6ImFkanVzdCIsImF0dHJpYnV0aW9uX3Byb3ZpZGVyIjoiYWRqdXN0IiwibWVhc3VyZW1lbnRfcHJvdmlkZXIiOiJhZGp1c3QiLCJwb3N0YmFja19vd25lciI6Im1tcCIsImV2ZW50X3RyYW5zcG9ydCI6Im1tcF9zMnMiLCJzb3VyY2UiOiJ1bmlhcHBfYXBrIiwiZGVsaXZlcnlfbW9kZSI6InVuaWFwcF9hcGsiLCJwYWNrYWdlX25hbWUiOiJjb20uc2xvdC5hNTY3dmlwIiwiYXBrVGFza0lkIjoiNDkxIiwiZG93bmxvYWRLZXkiOiJkbF9jMkpNWlhrdVJrTjUwdWR2RDYzUkd6MDV4eUdSMW9VWnEyVEgwenhaQ1FvIiwiYWRTYWxlc0NoYW5uZWxJZCI6IjkxMzgiLCJhZFR5cGUiOiJhZGp1c3QiLCJtZWRpYV9wbGF0Zm9ybSI6ImFkanVzdCIsImNsaWNrX2lkX3BhcmFtIjoiYWRpZCIsInJhbmRvbSI6IlNZUVlIeHZuMzciLCJ0cmFja2luZ19saW5rIjoiaHR0cHM6Ly93d3cuNTY3dmlwLmxpbms/cGl4ZWxfSUQ9ZHlvNGx3b20zejdrJmFkVHlwZT1hZGp1c3QmcmFuZG9tPVNZUVlIeHZuMzcmbWVkaWFfcGxhdGZvcm09YWRqdXN0JmNsaWNrX2lkX3BhcmFtPWFkaWQmcG9zdGJhY2tfbW9kZT1ST0FTX0FMTF9ERVBPU0lUJnV0bV9zb3VyY2U9YWRqdXN0JmFkanVzdF9lbnZpcm9ubWVudD1wcm9kdWN0aW9uJmFkanVzdF9zb3VyY2U9dW5pYXBwX2FwayZkZWxpdmVyeV9tb2RlPXVuaWFwcF9hcGsiLCJjbGlja19hdHRyaWJ1dGlvbl9saW5rIjoiaHR0cHM6Ly9hcHAuYWRqdXN0LmNvbS8yNzhxZ3Y0ND9yZWRpcmVjdD1odHRwcyUzQSUyRiUyRnd3dy41Njd2aXAubmV0JTJGYXBpJTJGb3BlbiUyRmFwa0Rvd25sb2FkJTJGZCUyRmRsX2MySk1aWGt1UmtONTB1ZHZENjNSR3owNXh5R1Ixb1VacTJUSDB6eFpDUW8lMkY1Njd2aXAuYXBrIn0=";
  /**
   * Set after a non-retryable response; like the reported flag, it blocks reporting in both
   * onCreate and reportFirstOpen on every later launch.
   */
  private static final String APK_FIRST_OPEN_STOPPED_KEY = "apk_first_open_stopped";
  /**
   * Set only after a 2xx response from the first-open endpoint.
   */
  private static final String APK_FIRST_OPEN_REPORTED_KEY = "apk_first_open_reported";
  private static final String APK_INSTALL_INSTANCE_ID_KEY = "apk_install_instance_id";
  /**
   * Delay before each attempt, indexed by attempt number: attempt 0 runs at once and attempt 4
   * runs after 60000 ms. scheduleReport stops at index 5, so at most five attempts are made per
   * reporter start.
   */
  public static final long[] RETRY_DELAYS_MS = new long[] {0L, 2000L, 10000L, 30000L, 60000L};
  /**
   * Static, so it spans activity instances; onCreate claims it with compareAndSet and stopReporter
   * clears it.
   */
  public static final AtomicBoolean reporterRunning = new AtomicBoolean(false);
  public static final Object installIdLock = new Object();
  /**
   * Guards every read and write of reporterExecutor; shutdown is called outside the lock.
   */
  public static final Object reporterLock = new Object();
  public static ScheduledExecutorService reporterExecutor;

  /**
   * Read by buildAdjustContext for network, campaign, adgroup and creative; volatile because it is
   * written and read from different threads.
   */
  public volatile AdjustAttribution attribution;
  public NetworkChangeCallback networkCallback;
  /**
   * Set in onDestroy; volatile so work on other threads sees it.
   */
  public volatile boolean destroyed = false;
  public volatile boolean retryPending = false;
  public long lastRetryTime = 0L;
  public int retryCount = 0;
  public volatile String sessionStatus = "pending";
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Raw ids; buildAdjustContext validates them only to decide identity_status, and it emits the
   * raw strings unchanged.
   */
  public volatile String adid = "";
  public volatile String gpsAdid = "";
  /**
   * Starts as loading/initializing; onCreate replaces both right after Adjust.initSdk returns.
   */
  public volatile String sdkStatus = "loading";
  public volatile String sdkReason = "initializing";
  public volatile String lastEventStatus = "";
  public volatile String lastEventReason = "";
  public volatile String lastEventCallbackId = "";
  public boolean initialized = false;

  @Override
  public final void load() {
    // A null config means the route or its site configuration could not be used, so the bridge is
    // never loaded.
    CapConfig routedConfig = ShellRoutingActivity.loadRoutedConfig(this);
    if (routedConfig == null) {
      Log.w("HGameShellRouting", "APK10 Runtime site configuration missing or invalid");
      // Copies the current intent and its extras, retargets it at ShellRoutingActivity with all
      // flags cleared, and drops the route so routing starts over.
      Intent recovery = new Intent(getIntent()).setClass(this, ShellRoutingActivity.class).setFlags(0);
      recovery.removeExtra("com.jallarix.routing.ROUTE");
      // CONFIG_ERROR is true only if the failing intent was already a recovery. A second failure
      // in a row is therefore flagged instead of looping unmarked.
      recovery.putExtra("com.jallarix.routing.CONFIG_ERROR", recovery.getBooleanExtra("com.jallarix.routing.RECOVERY", false));
      recovery.putExtra("com.jallarix.routing.RECOVERY", true);
      startActivity(recovery);
      finish();
      return;
    }
    // Must be set before super.load so the bridge is built from the routed config.
    this.config = routedConfig;
    super.load();
  }

  public static String getOrCreateInstallInstanceId(SharedPreferences preferences) {
    // The lock keeps two concurrent callers from each generating and storing a different id.
    synchronized (installIdLock) {
      String existing = preferences.getString(APK_INSTALL_INSTANCE_ID_KEY, "");
      // Accepts "apki_" followed by 16 to 75 characters from [A-Za-z0-9_-]. A generated id (apki_
      // plus 32 hex characters) passes on later calls, so it stays stable across launches.
      if (existing != null && existing.matches("^apki_[A-Za-z0-9_-]{16,75}$")) {
        return existing;
      }

      String generated = "apki_" + UUID.randomUUID().toString().replace("-", "");
      // Returns "" when the commit fails, and reportFirstOpen treats that as a reason to stop.
      return preferences.edit().putString(APK_INSTALL_INSTANCE_ID_KEY, generated).commit() ? generated : "";
    }
  }

  /**
   * Trims and lowercases, then accepts exactly 32 hex characters that are not all zeros. For
   * example, " 0123456789ABCDEF0123456789ABCDEF " becomes lowercase, and null or any other length
   * becomes "".
   */
  public static String normalizeAdid(String adid) {
    String value = adid == null ? "" : adid.trim().toLowerCase(Locale.ROOT);
    return value.matches("[a-f0-9]{32}") && !value.matches("0{32}") ? value : "";
  }

  /**
   * Requires the lowercase 8-4-4-4-12 hex form and rejects the all-zero UUID; anything else yields
   * "".
   */
  public static String normalizeUuid(String value) {
    String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    return normalized.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") && !normalized.replace("-", "").matches("0{32}") ? normalized : "";
  }

  /**
   * Swaps the executor out and then clears the flag, both under the lock, so a second call finds
   * null and does nothing further, and an onCreate can only claim the reporter once this call's
   * executor is out of the field.
   */
  public static void stopReporter() {
    ScheduledExecutorService executor = null;
    synchronized (reporterLock) {
      executor = reporterExecutor;
      reporterExecutor = null;
      reporterRunning.set(false);
    }
    if (executor != null) executor.shutdown();
  }

  /**
   * Any decode or parse failure yields an empty object, whose empty apkTaskId makes
   * reportFirstOpen stop.
   */
  public static JSONObject loadFirstOpenPayload() {
    try {
      return new JSONObject(new String(Base64.decode(BUILD_CONTEXT_ENCODED, Base64.DEFAULT), StandardCharsets.UTF_8));
    } catch (Exception ex) {
      Log.d("ApkFirstOpenReporter", "build context unavailable: " + ex.getClass().getSimpleName());
      return new JSONObject();
    }
  }

  /**
   * Leaves null or empty values out entirely rather than storing empty strings.
   */
  public static void putIfNotEmpty(JSONObject obj, String key, String value) throws JSONException {
    if (value != null && value.length() > 0) {
      obj.put(key, value);
    }
  }

  public static void scheduleReport(Context context, int nextAttempt) {
    // An index past the schedule ends the reporter. This is how retries run out after attempt 4.
    if (nextAttempt < 0 || nextAttempt >= RETRY_DELAYS_MS.length) {
      stopReporter();
      return;
    }

    long delayMs = RETRY_DELAYS_MS[nextAttempt];
    ScheduledExecutorService executor = null;
    synchronized (reporterLock) {
      // A null or shut-down executor means another path already stopped reporting, so nothing is
      // queued.
      executor = reporterExecutor;
    }
    if (executor == null || executor.isShutdown()) {
      stopReporter();
      return;
    }
    try {
      executor.schedule(new RetryReportTask(context, nextAttempt, 1), delayMs, TimeUnit.MILLISECONDS);
    } catch (RuntimeException ex) {
      stopReporter();
    }
  }

  /**
   * Each path through this method ends in either stopReporter or scheduleReport(attempt + 1), so
   * the reporter never stays claimed without pending work.
   */
  public static void reportFirstOpen(Context context, int attempt) {
    SharedPreferences prefs = context.getSharedPreferences("apk_install_receipt", Context.MODE_PRIVATE);
    // Checked again on every attempt, so a task queued before another path set a flag does
    // nothing.
    if (prefs.getBoolean(APK_FIRST_OPEN_REPORTED_KEY, false)
      || prefs.getBoolean(APK_FIRST_OPEN_STOPPED_KEY, false)) {
      stopReporter();
      return;
    }

    JSONObject contextPayload = loadFirstOpenPayload();

    String apkTaskId = contextPayload.optString("apkTaskId", "").trim();
    String downloadKey = contextPayload.optString("downloadKey", "").trim();
    String installInstanceId = getOrCreateInstallInstanceId(prefs);
    // Without both build-context ids and a stored install id the request is never sent; this stops
    // the reporter but does not set the stopped flag.
    if (apkTaskId.length() == 0 || downloadKey.length() == 0 || installInstanceId.length() == 0) {
      stopReporter();
      return;
    }

    URL url;
    try {
      url = new URL(APK_FIRST_OPEN_URL);
    } catch (MalformedURLException ex) {
      stopReporter();
      return;
    }

    if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost() == null || url.getHost().length() == 0
      || url.getUserInfo() != null) {
      stopReporter();
      return;
    }

    JSONObject body = new JSONObject();
    try {
      body.put("apkTaskId", apkTaskId);
      body.put("downloadKey", downloadKey);
      body.put("installInstanceId", installInstanceId);
      // The package name is a fixed literal, not read from the context.
      body.put("packageName", "com.evnovia.a567vip");
      body.put("attributionProvider", contextPayload.optString("attribution_provider", "none"));
      body.put("measurementProvider", "adjust");
      body.put("postbackOwner", "mmp");
    } catch (JSONException ex) {
      stopReporter();
      return;
    }

    try {
      PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      body.put("appVersion", pkgInfo.versionName != null ? pkgInfo.versionName : "");
      // getLongVersionCode exists only from Android P onward; older devices fall back to the int
      // versionCode.
      body.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pkgInfo.getLongVersionCode() : pkgInfo.versionCode);
    } catch (Exception ex) {
      // If package info cannot be read, the report still goes out with an empty version and code
      // 0.
      try {
        body.put("appVersion", "");
        body.put("versionCode", 0L);
      } catch (JSONException ignored) {
        stopReporter();
        return;
      }
    }

    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) url.openConnection();
      // Redirects are not followed, so a 3xx reaches the final branch and sets the permanent stop
      // flag.
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(8000);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      conn.setRequestProperty("Accept", "application/json");
      conn.setDoOutput(true);

      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
      // Sends a fixed Content-Length instead of chunked streaming.
      conn.setFixedLengthStreamingMode(payload.length);
      try (OutputStream output = conn.getOutputStream()) {
        output.write(payload);
      }

      int status = conn.getResponseCode();
      if (status >= 200 && status < 300) {
        // A failed commit is only logged; with the flag unset, the next launch reports again.
        if (!prefs.edit().putBoolean(APK_FIRST_OPEN_REPORTED_KEY, true).commit()) {
          Log.w("ApkFirstOpenReporter", "failed to persist completed state");
        }
        stopReporter();
        return;
      }
      // 429 and 5xx are retried. For example, a 503 on attempt 1 schedules attempt 2 after 10000
      // ms. A failure on attempt 4 asks for index 5, which stops the reporter without setting the
      // stopped flag, so a later launch tries again.
      if (status == 429 || (status >= 500 && status < 600)) {
        scheduleReport(context, attempt + 1);
        return;
      }
      // Any other 4xx is treated as final and persisted, so no launch retries.
      if (status >= 400 && status < 500) {
        if (!prefs.edit().putBoolean(APK_FIRST_OPEN_STOPPED_KEY, true).commit()) {
          Log.w("ApkFirstOpenReporter", "failed to persist permanent stop state");
        }
        stopReporter();
        return;
      }
      // Remaining codes (1xx, 3xx) are also stopped permanently.
      if (!prefs.edit().putBoolean(APK_FIRST_OPEN_STOPPED_KEY, true).commit()) {
        Log.w("ApkFirstOpenReporter", "failed to persist permanent stop state");
      }
      stopReporter();
    } catch (IOException ex) {
      scheduleReport(context, attempt + 1);
    } catch (RuntimeException ex) {
      Log.w("ApkFirstOpenReporter", "first-open reporter stopped: " + ex.getClass().getSimpleName());
      stopReporter();
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Posts six kind-3 ShellTasks at 0 to 10000 ms on the mainHandler field, so onDestroy can
    // cancel the ones still pending.
    long[] retryDelays = {0, 250, 1000, 3000, 6000, 10000};
    for (long delay : retryDelays) {
      mainHandler.postDelayed(new ShellTask(this, 3), delay);
    }
    
    AdjustConfig config = new AdjustConfig(getApplicationContext(),
                                          ADJUST_APP_TOKEN,
                                          ADJUST_ENVIRONMENT);
    config.setLogLevel(LogLevel.WARN);
    // Attribution, event and session callbacks all use AdjustListener, with a separate instance
    // for each.
    config.setOnAttributionChangedListener(new AdjustListener(this));
    config.setOnEventTrackingSucceededListener(new AdjustListener(this));
    config.setOnEventTrackingFailedListener(new AdjustListener(this));
    config.setOnSessionTrackingSucceededListener(new AdjustListener(this));
    config.setOnSessionTrackingFailedListener(new AdjustListener(this));
    Adjust.initSdk(config);
    
    // Set right after initSdk returns, not from any SDK callback.
    sdkStatus = "ready";
    sdkReason = "sdk_initialized";
    
    // Register default network callback
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && networkCallback == null) {
      // On failure networkCallback is left null, so onDestroy skips unregistering.
      try {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new NetworkChangeCallback(this);
        cm.registerDefaultNetworkCallback(networkCallback);
      } catch (Exception ex) {
        networkCallback = null;
      }
    }
    
    postStatusUpdate();
    schedulePeriodicUpdates();

    Context appContext = getApplicationContext();
    SharedPreferences prefs = appContext.getSharedPreferences("apk_install_receipt", Context.MODE_PRIVATE);
    // Persisted flags end reporting for good, even though a new activity is created.
    if (prefs.getBoolean(APK_FIRST_OPEN_REPORTED_KEY, false) || prefs.getBoolean(APK_FIRST_OPEN_STOPPED_KEY, false)) {
      stopReporter();
    } else if (reporterRunning.compareAndSet(false, true)) {
      boolean reporterCreated = false;
      try {
        synchronized (reporterLock) {
          reporterExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        reporterCreated = true;
      } catch (RuntimeException ex) {
        Log.w("ApkFirstOpenReporter", "failed to create reporter: " + ex.getClass().getSimpleName());
        stopReporter();
      }
      if (reporterCreated) {
        // Attempt 0 has a 0 ms delay and runs on the executor thread with the application context,
        // which outlives this activity.
        scheduleReport(appContext, 0);
      }
    }

    long[] lazyDelays = {0, 250, 1000, 3000, 6000, 10000, 15000, 30000};
    // Posted on the mainHandler field, so onDestroy drops those still pending.
    for (long delay : lazyDelays) {
      mainHandler.postDelayed(new ShellTask(this, 0), delay);
    }

    // onCreate runs on the UI thread, so runOnUiThread runs this kind-1 task at once, before
    // onCreate returns.
    runOnUiThread(new ShellTask(this, 1));
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only intents that carry a route can change the site; all others are ignored.
    if (intent == null || !intent.hasExtra("com.jallarix.routing.ROUTE")) {
      return;
    }

    Intent previousIntent = getIntent();
    // loadRoutedConfig is given the activity, so the new intent is installed first and the old one
    // is restored if no config results.
    setIntent(intent);
    CapConfig routedConfig = ShellRoutingActivity.loadRoutedConfig(this);
    if (routedConfig == null) {
      setIntent(previousIntent);
      return;
    }

    // Recreates only when the server URL changes; a route to the same URL keeps the current page.
    // With no bridge yet, nothing is reloaded.
    if (
      getBridge() != null
        && !routedConfig.getServerUrl().equals(getBridge().getServerUrl())
    ) {
      recreate();
    }
  }

  public final void schedulePeriodicUpdates() {
    // Five kind-2 ShellTasks at 0 to 6000 ms on mainHandler.
    long[] delays = {0, 250, 1000, 3000, 6000};
    for (long delay : delays) {
      mainHandler.postDelayed(new ShellTask(this, 2), delay);
    }
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    // Each resume queues one more kind-4 status task.
    postStatusUpdate();
  }

  public final void postStatusUpdate() {
    // Posted rather than run directly, so it runs after the current main-thread work finishes.
    mainHandler.post(new ShellTask(this, 4));
  }
  
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    // The superclass call is made only when a bridge exists.
    if (getBridge() != null) super.onSaveInstanceState(outState);
  }

  @Override
  public final void onDetachedFromWindow() {
    if (getBridge() != null) super.onDetachedFromWindow();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    
    destroyed = true;
    // Drops every pending ShellTask still queued on the mainHandler field.
    mainHandler.removeCallbacksAndMessages(null);
    
    // Unregister network callback
    if (networkCallback != null) {
      try {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback(networkCallback);
      } catch (Exception ex) {
        // Ignore
      }
      // Cleared so a second onDestroy does not unregister the callback again.
      networkCallback = null;
    }
  }

  /**
   * Build the Adjust status context
   */
  public final JSONObject buildAdjustContext() {
    // Fixed descriptor fields come first, then live state. Any exception leaves a partly filled
    // object, which is still returned rather than null.
    JSONObject context = new JSONObject();
    try {
      context.put("platform", "adjust");
      context.put("source", "uniapp_apk");
      context.put("adjust_source", "uniapp_apk");
      context.put("delivery_mode", "uniapp_apk");
      context.put("measurement_provider", "adjust");
      context.put("postback_owner", "mmp");
      context.put("event_transport", "mmp_s2s");
      context.put("sdk_status", sdkStatus);
      String normalizedAdid = normalizeAdid(adid);
      String normalizedGpsAdid = normalizeUuid(gpsAdid);
      // Ready if either id passes normalization. Because the raw ids are emitted below, an
      // all-zero gpsAdid still appears as gps_adid while identity_status stays pending.
      context.put("identity_status", normalizedAdid.length() > 0 || normalizedGpsAdid.length() > 0 ? "ready" : "pending");
      context.put("session_status", sessionStatus);
      context.put("identity_contract_version", "2");
      context.put("sdk_reason", sdkReason);
      context.put("app_token", ADJUST_APP_TOKEN);
      context.put("adjust_app_token", ADJUST_APP_TOKEN);
      context.put("adjust_environment", ADJUST_ENVIRONMENT);
      // Wall-clock milliseconds at the moment this object is built.
      context.put("injected_at", System.currentTimeMillis());
      
      // Add event callback status
      putIfNotEmpty(context, "last_event_status", lastEventStatus);
      putIfNotEmpty(context, "last_event_reason", lastEventReason);
      putIfNotEmpty(context, "last_event_callback_id", lastEventCallbackId);
      
      if (adid != null && adid.length() > 0) {
        context.put("adid", adid);
        context.put("adjust_adid", adid);
      }
      if (gpsAdid != null && gpsAdid.length() > 0) {
        context.put("gps_adid", gpsAdid);
      }
      // Only non-empty attribution fields are added, and none are added before an attribution is
      // set.
      if (this.attribution != null) {
        putIfNotEmpty(context, "network", this.attribution.network);
        putIfNotEmpty(context, "campaign", this.attribution.campaign);
        putIfNotEmpty(context, "adgroup", this.attribution.adgroup);
        putIfNotEmpty(context, "creative", this.attribution.creative);
      }
    } catch (Exception ex) {
      Log.d("AdjustBridge", "build adjust context failed: " + ex.getClass().getSimpleName());
    }
    return context;
  }

}
