/*
 * Wraps the underlying fetch failure once route resolution stops retrying it.
 */
package routing;

import java.io.IOException;

public final class RouteException extends IOException {
    public RouteException(Throwable cause) {
        super(cause);
    }
}
