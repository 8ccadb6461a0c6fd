/*
 * IOException carrying the unexpected HTTP status code of an entry response.
 */
package routing;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        this.statusCode = statusCode;
    }
}
