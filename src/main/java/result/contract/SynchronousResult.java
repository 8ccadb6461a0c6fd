/*
 * Holds the value a contract can answer with at once, without launching an activity.
 */
package result.contract;

public final class SynchronousResult {
   public final Object value;

   public SynchronousResult(Object value) {
      this.value = value;
   }
}
