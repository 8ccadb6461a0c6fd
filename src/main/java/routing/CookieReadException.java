/*
 * IOException for a cookie store failure, carrying the routing error code: 12 when a cookie read
 * fails, 7 when a required cookie write fails.
 */
package routing;

import java.io.IOException;

public final class CookieReadException extends IOException {
    public final int code;

    public CookieReadException(int code) {
        this.code = code;
    }
}
