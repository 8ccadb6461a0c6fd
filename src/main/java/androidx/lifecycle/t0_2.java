/*
 * Base class of view models; b() is called when the model is cleared and does nothing here.
 */
package androidx.lifecycle;

public abstract class t0_2 {
   public void b() {
   }
}
