/*
 * Routing error helpers: f gives an error's name as the log lines and the error screen show it
 * ("APK" and two digits), b the string resource of its message, and e closes a value that
 * ResourceViewModel releases.
 */
package androidx.lifecycle;

import com.evnovia.a567vip.R;

public final class w_2 {
    private w_2() {
    }

    public static String f(int error) {
        return String.format("APK%02d", error);
    }

    public static int b(int error) {
        switch (error) {
            case 1:
                return R.string.hgame_shell_routing_error_unknown_host;
            case 2:
                return R.string.hgame_shell_routing_error_network;
            case 3:
                return R.string.hgame_shell_routing_error_timeout;
            case 4:
                return R.string.hgame_shell_routing_error_tls;
            case 5:
                return R.string.hgame_shell_routing_error_http;
            case 6:
                return R.string.hgame_shell_routing_error_entry;
            case 7:
                return R.string.hgame_shell_routing_error_cookie_write;
            case 9:
                return R.string.hgame_shell_routing_error_route_config;
            case 10:
                return R.string.hgame_shell_routing_error_site_config;
            case 11:
                return R.string.hgame_shell_routing_error_startup;
            case 12:
                return R.string.hgame_shell_routing_error_cookie_read;
            default:
                return R.string.hgame_shell_routing_error_unknown;
        }
    }

    public static void e(Object value) {
        if (value instanceof AutoCloseable) {
            try {
                ((AutoCloseable) value).close();
            } catch (Exception closeError) {
                throw new RuntimeException(closeError);
            }
        }
    }
}
