/*
 * Compares two locale lists, either of which may be null.
 */
package androidx.emoji2.text;

import java.util.Objects;

public final class z_2 {
   public static boolean s(Object a, Object b) {
      return Objects.equals(a, b);
   }
}
