/*
 * Starts the app: runs the real MainActivity under Robolectric (the host that stands in for a
 * phone) against the site stand-in of stubs/site, and prints what a user would see. With
 * -Dsite=down the stand-in is not started and the routing error screen shows instead.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovia.a567vip.MainActivity;
import com.evnovia.a567vip.ShellContentActivity;
import com.jallarix.routing.RoutingTest;
import com.sun.net.httpserver.HttpsServer;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import site.SiteServer;

/**
 * The test polls MainActivity's screen until it shows "Button", the activity finishes or 30
 * seconds pass. It then opens ShellContentActivity with the Intent MainActivity started and prints
 * each new script that the WebView evaluates. screen and show turn the view tree into text, so
 * only changes get printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
   public static void main(String[] args) {
      // Exits with 0 only when the JUnit run passed, so a calling script can check the outcome.
      System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
   }

   private static String screen(View root) {
      StringBuilder text = new StringBuilder();
      for (View view : RoutingTest.views(root)) {
         if (view instanceof TextView) {
            text.append("[").append(((TextView) view).getText()).append("] ");
         } else if (!(view instanceof ViewGroup)) {
            text.append("(").append(view.getClass().getSimpleName()).append(") ");
         }
      }
      return text.toString();
   }

   private static String show(Activity activity, String shown) {
      String now = screen(activity.findViewById(android.R.id.content));
      // Printing only on change keeps the polling loop from repeating the same screen.
      if (!now.equals(shown)) {
         System.out.println("Routing screen: " + now);
      }
      return now;
   }

   private static void step() throws InterruptedException {
      // The paused main looper runs posted work only when idled, here for 100 ms of fake time per
      // step, while the real sleep lets work on other threads move on.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
   }

   @Test
   public void run() throws Exception {
      HttpsServer server = "down".equals(System.getProperty("site")) ? null : SiteServer.site();
      try {
         MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
         String shown = show(main, "");
         long end = System.currentTimeMillis() + 30000;
         while (System.currentTimeMillis() < end && !main.isFinishing() && !shown.contains("Button")) {
            step();
            shown = show(main, shown);
         }
         // Null means MainActivity never started another screen, so there is nothing more to show.
         Intent route = shadowOf(main).getNextStartedActivity();
         if (route == null) {
            return;
         }
         ShellContentActivity shell = Robolectric.buildActivity(ShellContentActivity.class, route).setup().get();
         ShadowWebView page = shadowOf(shell.getBridge().getWebView());
         System.out.println("WebView loaded: " + page.getLastLoadedUrl());
         Set<String> scripts = new LinkedHashSet<>();
         // 200 steps give 20 s of looper time; each step sees only the last script, so two scripts
         // evaluated within one step show up as one.
         for (int i = 0; i < 200; i++) {
            step();
            String script = page.getLastEvaluatedJavascript();
            if (script != null && scripts.add(script)) {
               System.out.println("Script evaluated in the page:\n" + script);
            }
         }
      } finally {
         ShellContentActivity.stopReporter();
         if (server != null) {
            // A stop delay of 0 frees port 443 at once for the next run.
            server.stop(0);
         }
      }
   }
}
