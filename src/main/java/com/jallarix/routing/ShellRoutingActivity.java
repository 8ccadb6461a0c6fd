/*
 * Shows a progress or error screen while a background RouteLoadTask works, and loads a per-route
 * Capacitor config from app storage. Each load increments the volatile generation counter and
 * cancels the previous task. A result tagged with an older number then fails isCurrentGeneration,
 * and onDestroy increments the counter too. loadShell prepares cookies, config and user agent on
 * the calling thread and hands them to a single-thread executor. Failures reach the UI through
 * reportError, and startRouting runs on create and on each new intent.
 */
package com.jallarix.routing;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.w_2;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.evnovia.a567vip.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import routing.RouteErrorTask;
import routing.RecoveryClickListener;
import routing.RouteLoadTask;
import routing.RouteResolver;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellRoutingActivity extends Activity {
   public static final int NO_ERROR = 0;
   public volatile int generation;
   public final ExecutorService executor = Executors.newSingleThreadExecutor();
   public Future loadTask;

   /**
    * Returns the stored config for the intent's route token only when its file exists, it has a
    * server URL, that URL passes RouteResolver.validateHttpsUrl and its host appears in
    * allowNavigation; any exception, an invalid token among them, gives null.
    */
   public static CapConfig loadRoutedConfig(BridgeActivity activity) {
      try {
         File routeDirectory = routeDirectory(activity, activity.getIntent().getStringExtra("com.jallarix.routing.ROUTE"));
         if (!new File(routeDirectory, "capacitor.config.json").isFile()) {
            return null;
         } else {
            CapConfig config = CapConfig.loadFromFile(activity, routeDirectory.getAbsolutePath());
            if (config.getServerUrl() == null) {
               return null;
            } else {
               URL serverUrl = new URL(config.getServerUrl());
               RouteResolver.validateHttpsUrl(serverUrl);
               String[] allowNavigation = config.getAllowNavigation();
               if (allowNavigation != null && Arrays.asList(allowNavigation).contains(serverUrl.getHost())) {
                  // Drop other route directories untouched for more than a day
                  long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1L);
                  // A sibling folder with no config file has lastModified 0 for it, so only the
                  // folder's own age decides; delete results are not checked, and a folder that
                  // still holds other files stays.
                  File[] routeDirectories = routeDirectory.getParentFile().listFiles();
                  if (routeDirectories != null) {
                     for (File directory : routeDirectories) {
                        File configFile = new File(directory, "capacitor.config.json");
                        if (!directory.equals(routeDirectory) && configFile.lastModified() < cutoff && directory.lastModified() < cutoff) {
                           configFile.delete();
                           directory.delete();
                        }
                     }
                  }

                  return config;
               } else {
                  return null;
               }
            }
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reads the bundled asset fully in 4 KB chunks and parses it as UTF-8 JSON; try-with-resources
    * closes the stream on both return and exception.
    */
   public static JSONObject readAssetConfig(ShellRoutingActivity activity) throws IOException, JSONException {
      try (InputStream input = activity.getAssets().open("capacitor.config.json")) {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         byte[] chunk = new byte[4096];

         while (true) {
            int read = input.read(chunk);
            if (read == -1) {
               return new JSONObject(buffer.toString("UTF-8"));
            }

            buffer.write(chunk, 0, read);
         }
      }
   }

   /**
    * Only a lowercase hex token shaped 8-4-4-4-12 is accepted, so the route holds no separators or
    * dots and names one folder directly under files/shell-routing; null also throws.
    */
   public static File routeDirectory(Context context, String route) throws IOException {
      if (route == null
         || !route.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
         throw new IOException("Invalid route token");
      } else {
         return new File(new File(context.getFilesDir(), "shell-routing"), route);
      }
   }

   /**
    * A result is current only if no later load or destroy has changed the counter and the activity
    * is still alive.
    */
   public final boolean isCurrentGeneration(int generation) {
      return generation == this.generation && !this.isFinishing() && !this.isDestroyed();
   }

   public final void startRouting() {
      // Only the exact ShellRoutingActivity class honours the CONFIG_ERROR extra, and subclasses
      // always load. On this path the counter changes and any running task is cancelled so its
      // late results count as stale, then error 10 is shown with no code.
      if (this.getClass() == ShellRoutingActivity.class
         && this.getIntent().getBooleanExtra("com.jallarix.routing.CONFIG_ERROR", false)) {
         this.generation++;
         if (this.loadTask != null) {
            this.loadTask.cancel(true);
         }

         this.showStatus(10, 0);
      } else {
         this.loadShell();
      }
   }

   public final void loadShell() {
      // The new number goes with the task and with any error, so results from earlier loads can be
      // told apart.
      int current = this.generation + 1;
      this.generation = current;
      if (this.loadTask != null) {
         this.loadTask.cancel(true);
      }

      this.showStatus(NO_ERROR, 0);

      CookieManager cookieManager;
      CapConfig config;
      String userAgent;
      try {
         cookieManager = CookieManager.getInstance();
         cookieManager.setAcceptCookie(true);
         config = CapConfig.loadDefault(this);
         userAgent = config.getOverriddenUserAgentString();
         // The user agent falls back to the WebView default and then gets the appended string
         // after a space: default "UA" with appended "X" gives "UA X".
         if (userAgent == null) {
            userAgent = WebSettings.getDefaultUserAgent(this);
         }

         String appendedUserAgent = config.getAppendedUserAgentString();
         if (appendedUserAgent != null) {
            userAgent = userAgent + " " + appendedUserAgent;
         }
      } catch (RuntimeException e) {
         this.reportError(current, 11, e);
         return;
      }

      this.loadTask = this.executor.submit(new RouteLoadTask(this, current, config, userAgent, cookieManager));
   }

   /**
    * Error 0 shows a spinner. Any other error shows the w_2 name, a "-code" suffix when code is
    * positive, the w_2 message text and a retry button: error 11 with code 3 gets the suffix "-3",
    * while code 0 adds nothing.
    */
   public final void showStatus(int error, int code) {
      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setGravity(Gravity.CENTER);
      layout.setPadding(32, 32, 32, 32);
      layout.setBackgroundColor(Color.rgb(5, 7, 13));
      TextView title = new TextView(this);
      title.setText(this.getApplicationInfo().loadLabel(this.getPackageManager()));
      title.setTextColor(Color.WHITE);
      title.setTextSize(20.0F);
      layout.addView(title, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
      View action;
      LinearLayout.LayoutParams params;
      if (error != NO_ERROR) {
         TextView message = new TextView(this);
         Object[] formatArgs = new Object[2];
         String errorName = w_2.f(error);
         String suffix;
         if (code > 0) {
            suffix = "-" + code;
         } else {
            suffix = "";
         }

         formatArgs[0] = errorName + suffix;
         formatArgs[1] = this.getString(w_2.b(error));
         message.setText(this.getString(R.string.hgame_shell_routing_error, formatArgs));
         message.setTextColor(Color.WHITE);
         message.setPadding(0, 24, 0, 24);
         layout.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
         Button retry = new Button(this);
         action = retry;
         params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
         retry.setText(R.string.hgame_shell_routing_retry);
         retry.setOnClickListener(new RecoveryClickListener(this));
      } else {
         action = new ProgressBar(this);
         params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      }

      layout.addView(action, params);
      this.setContentView(layout);
   }

   public final void reportError(int generation, int error, Throwable throwable) {
      // The error is passed to the UI thread together with its generation so the handler can
      // ignore stale ones.
      this.runOnUiThread(new RouteErrorTask(this, generation, throwable, error));
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // The theme is set before super.onCreate so the window is created with it.
      this.setTheme(com.getcapacitor.android.R.style.AppTheme_NoActionBar);
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.startRouting();
   }

   @Override
   public final void onDestroy() {
      // Changing the counter makes every callback still in flight stale; shutdownNow tries to
      // interrupt the running task.
      this.generation++;
      this.executor.shutdownNow();
      super.onDestroy();
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // The new intent replaces the stored one, so routing reads its route and CONFIG_ERROR
      // extras.
      this.setIntent(intent);
      this.startRouting();
   }
}
