/*
 * Holds the shared empty, unmodifiable map.
 */
package q1;

import java.util.Collections;
import java.util.Map;

public final class l_2 {
   public static final Map<Object, Object> a = Collections.emptyMap();
}
