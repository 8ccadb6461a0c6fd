/*
 * A pair of two values.
 */
package p1;

public final class a_2 {
   public final Object first;
   public final Object second;

   public a_2(Object first, Object second) {
      this.first = first;
      this.second = second;
   }
}
