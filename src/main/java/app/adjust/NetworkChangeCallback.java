/*
 * Asks the activity for a status update each time the connectivity callback reports a network as
 * available; it keeps no state beyond the activity reference.
 */
package app.adjust;

import android.net.ConnectivityManager;
import android.net.Network;

import com.evnovia.a567vip.ShellContentActivity;

/**
 * 网络可用时刷新状态。
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final ShellContentActivity activity;

    public NetworkChangeCallback(ShellContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        activity.postStatusUpdate();
    }
}
