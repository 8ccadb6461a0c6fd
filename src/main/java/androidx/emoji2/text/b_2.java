/*
 * Opens a PrecomputedText.Params builder for a paint, and builds the params from one.
 */
package androidx.emoji2.text;

import android.text.PrecomputedText;
import android.text.TextPaint;

public final class b_2 {
   public static PrecomputedText.Params.Builder i(TextPaint paint) {
      return new PrecomputedText.Params.Builder(paint);
   }

   public static PrecomputedText.Params s(PrecomputedText.Params.Builder builder) {
      return builder.build();
   }
}
