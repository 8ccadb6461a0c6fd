/*
 * Keeps a ValueArray store and, in its b() override, empties it by closing each value below the
 * recorded size (w_2.e), setting its slot to null and then resetting size to zero.
 */
package app.viewmodel;

import androidx.lifecycle.t0_2;
import androidx.lifecycle.w_2;

import collection.ValueArray;

public final class ResourceViewModel extends t0_2 {

    public static final Companion companion = new Companion();

    public final ValueArray store = new ValueArray();

    // 释放时处理存储的条目并清空
    @Override
    public final void b() {
        ValueArray values = this.store;
        int size = values.size;
        Object[] items = values.values;
        for (int index = 0; index < size; index++) {
            w_2.e(items[index]);
            items[index] = null;
        }
        values.size = 0;
    }
}
