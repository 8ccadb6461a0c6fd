/*
 * Null checks for parameters and expressions, and the map capacity that holds a given number of
 * entries without rehashing.
 */
package q1;

public final class e_2 {
   public static void j(String name, Object value) {
      if (value == null) {
         throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
      }
   }

   public static void i(String text, Object value) {
      if (value == null) {
         throw new NullPointerException(text + " must not be null");
      }
   }

   // Like a HashMap sized for the expected count at load factor 0.75.
   public static int p(int size) {
      if (size < 0) {
         return size;
      } else if (size < 3) {
         return size + 1;
      } else if (size < 1073741824) {
         return (int) (size / 0.75F + 1.0F);
      } else {
         return Integer.MAX_VALUE;
      }
   }
}
