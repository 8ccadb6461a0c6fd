/*
 * Hashes a list of values, nulls included, as Arrays.hashCode does.
 */
package c0;

import java.util.Arrays;

public final class b_2 {
   public static int b(Object... values) {
      return Arrays.hashCode(values);
   }
}
