/*
 * Routing through MainActivity as the app joins it, against HTTPS servers on this machine.
 */
package com.jallarix.routing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.evnovia.a567vip.MainActivity;
import com.evnovia.a567vip.ShellContentActivity;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
   private HttpsServer server;
   private final List<String> requests = new CopyOnWriteArrayList<>();

   @After
   public void stop() {
      if (server != null) server.stop(0);
      ShellContentActivity.stopReporter();
   }

   private void serve(HttpHandler handler) throws Exception {
      server = SiteServer.start(exchange -> {
         requests.add(SiteServer.host(exchange) + exchange.getRequestURI());
         handler.handle(exchange);
      });
   }

   static void await(BooleanSupplier done) throws InterruptedException {
      long end = System.currentTimeMillis() + 15000;
      while (!done.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
   }

   @Test
   public void wholeRoute() throws Exception {
      serve(exchange -> {
         if (SiteServer.host(exchange).equals(SiteServer.ENTRY_HOST)) {
            SiteServer.reply(exchange, 302, "", "Location", "https://site.a567vip.example/play?x=1",
               "Set-Cookie", "sid=abc; Domain=.a567vip.example; Path=/",
               "Set-Cookie", "other=1; Domain=elsewhere.example");
         } else {
            SiteServer.reply(exchange, 200, "{}");
         }
      });
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      await(main::isFinishing);
      Intent started = shadowOf(main).getNextStartedActivity();
      assertEquals(ShellContentActivity.class.getName(), started.getComponent().getClassName());
      String route = started.getStringExtra("com.jallarix.routing.ROUTE");
      assertTrue(ShellRoutingActivity.routeDirectory(main, route).isDirectory());
      assertEquals(List.of("entry.a567vip.example/"), requests.subList(0, 1));
      assertTrue(CookieManager.getInstance().getCookie("https://entry.a567vip.example/").contains("sid=abc"));

      ShellContentActivity shell = Robolectric.buildActivity(ShellContentActivity.class, started).setup().get();
      assertEquals("https://site.a567vip.example/play?x=1",
         shadowOf(shell.getBridge().getWebView()).getLastLoadedUrl());
   }
}
