/*
 * A growable store of values: the slots below size are in use.
 */
package collection;

public final class ValueArray {
   public Object[] values = new Object[0];
   public int size;
}
