/*
 * Runs on the UI thread once a route is stored: while its generation is current it opens
 * ShellContentActivity on the route and closes the routing screen.
 */
package launch;

import android.content.Intent;

import com.evnovia.a567vip.ShellContentActivity;
import com.jallarix.routing.ShellRoutingActivity;

public final class LaunchRouteTask implements Runnable {
    public final ShellRoutingActivity host;
    public final int generation;
    public final String routeId;
    public final int action;

    public LaunchRouteTask(ShellRoutingActivity host, int generation, String routeId, int action) {
        this.host = host;
        this.generation = generation;
        this.routeId = routeId;
        this.action = action;
    }

    @Override
    public void run() {
        if (host.isCurrentGeneration(generation)) {
            host.startActivity(new Intent(host, ShellContentActivity.class)
                    .putExtra("com.jallarix.routing.ROUTE", routeId));
            host.finish();
        }
    }
}
