/*
 * Holds the paint, text direction, break strategy and hyphenation frequency that decide how text
 * is measured, either copied from a platform PrecomputedText.Params or given directly. equals
 * compares single paint attributes instead of the TextPaint objects, so two holders whose paints
 * were built separately but match are equal. Which locale accessor is used, and whether strategy
 * and frequency take part, depends on the running SDK level. hashCode and toString read the same
 * attributes.
 */
package text.layout;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.emoji2.text.z_2;

public final class TextParams {
   public final TextPaint textPaint;
   public final TextDirectionHeuristic textDirection;
   public final int breakStrategy;
   public final int hyphenationFrequency;

   /**
    * PrecomputedText.Params exists only from API 28, so this constructor can only run on those
    * devices; all four values are read from it.
    */
   public TextParams(PrecomputedText.Params params) {
      this.textPaint = params.getTextPaint();
      this.textDirection = params.getTextDirection();
      this.breakStrategy = params.getBreakStrategy();
      this.hyphenationFrequency = params.getHyphenationFrequency();
   }

   public TextParams(TextPaint textPaint, TextDirectionHeuristic textDirection, int breakStrategy, int hyphenationFrequency) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         androidx.emoji2.text.b_2.s(androidx.emoji2.text.b_2.i(textPaint).setBreakStrategy(breakStrategy)
            .setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDirection));
      }

      this.textPaint = textPaint;
      this.textDirection = textDirection;
      this.breakStrategy = breakStrategy;
      this.hyphenationFrequency = hyphenationFrequency;
   }

   @Override
   public final boolean equals(Object other) {
      if (other == this) {
         return true;
      } else if (!(other instanceof TextParams)) {
         return false;
      } else {
         TextParams textParams = (TextParams)other;
         int sdkInt = Build.VERSION.SDK_INT;
         boolean matches;
         // Strategy and frequency count only from API 23; on older devices two holders that differ
         // only in these compare equal. The chain stops at the first mismatch.
         if (sdkInt >= Build.VERSION_CODES.M && (this.breakStrategy != textParams.breakStrategy
               || this.hyphenationFrequency != textParams.hyphenationFrequency)) {
            matches = false;
         } else if (this.textPaint.getTextSize() != textParams.textPaint.getTextSize()
            || this.textPaint.getTextScaleX() != textParams.textPaint.getTextScaleX()
            || this.textPaint.getTextSkewX() != textParams.textPaint.getTextSkewX()
            || this.textPaint.getLetterSpacing() != textParams.textPaint.getLetterSpacing()
            || !TextUtils.equals(this.textPaint.getFontFeatureSettings(), textParams.textPaint.getFontFeatureSettings())
            || this.textPaint.getFlags() != textParams.textPaint.getFlags()
            || this.textPaint.isElegantTextHeight() != textParams.textPaint.isElegantTextHeight()) {
            matches = false;
         } else if (sdkInt >= Build.VERSION_CODES.N) {
            // From API 24 the whole locale list is compared through z_2.s; earlier levels compare
            // the single text locale in the last branch.
            if (!z_2.s(textParams.textPaint.getTextLocales(), this.textPaint.getTextLocales())) {
               matches = false;
            } else {
               // Typefaces are compared with equals, and two null typefaces count as a match.
               matches = this.textPaint.getTypeface() == null 
                  ? textParams.textPaint.getTypeface() == null
                  : this.textPaint.getTypeface().equals(textParams.textPaint.getTypeface());
            }
         } else if (!this.textPaint.getTextLocale().equals(textParams.textPaint.getTextLocale())) {
            matches = false;
         } else {
            matches = this.textPaint.getTypeface() == null 
               ? textParams.textPaint.getTypeface() == null
               : this.textPaint.getTypeface().equals(textParams.textPaint.getTypeface());
         }

         if (!matches) {
            return false;
         } else {
            // The direction heuristic is compared by identity, not with equals.
            return this.textDirection == textParams.textDirection;
         }
      }
   }

   @Override
   public final int hashCode() {
      int sdkInt = Build.VERSION.SDK_INT;
      // Hashes the paint attributes, including elegantTextHeight, together with direction,
      // strategy and frequency through c0.b_2.b, and picks the locale list or the single locale by
      // SDK level as equals does. Below API 23, where equals ignores them, strategy and frequency
      // hash as 0.
      return sdkInt >= Build.VERSION_CODES.N ? c0.b_2.b(
         this.textPaint.getTextSize(),
         this.textPaint.getTextScaleX(),
         this.textPaint.getTextSkewX(),
         this.textPaint.getLetterSpacing(),
         this.textPaint.getFlags(),
         this.textPaint.getTextLocales(),
         this.textPaint.getTypeface(),
         this.textPaint.isElegantTextHeight(),
         this.textDirection,
         this.breakStrategy,
         this.hyphenationFrequency
      ) : c0.b_2.b(
         this.textPaint.getTextSize(),
         this.textPaint.getTextScaleX(),
         this.textPaint.getTextSkewX(),
         this.textPaint.getLetterSpacing(),
         this.textPaint.getFlags(),
         this.textPaint.getTextLocale(),
         this.textPaint.getTypeface(),
         this.textPaint.isElegantTextHeight(),
         this.textDirection,
         sdkInt >= Build.VERSION_CODES.M ? this.breakStrategy : 0,
         sdkInt >= Build.VERSION_CODES.M ? this.hyphenationFrequency : 0
      );
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder("{");
      sb.append("textSize=" + this.textPaint.getTextSize());
      sb.append(", textScaleX=" + this.textPaint.getTextScaleX());
      sb.append(", textSkewX=" + this.textPaint.getTextSkewX());
      int sdkInt = Build.VERSION.SDK_INT;
      sb.append(", letterSpacing=" + this.textPaint.getLetterSpacing());
      sb.append(", elegantTextHeight=" + this.textPaint.isElegantTextHeight());
      // The locale is printed under the same key, as a list from API 24 and as a single locale
      // before that.
      if (sdkInt >= Build.VERSION_CODES.N) {
         sb.append(", textLocale=" + this.textPaint.getTextLocales());
      } else {
         sb.append(", textLocale=" + this.textPaint.getTextLocale());
      }

      sb.append(", typeface=" + this.textPaint.getTypeface());
      // Variation settings are printed only from API 26, where the paint accessor exists.
      if (sdkInt >= Build.VERSION_CODES.O) {
         sb.append(", variationSettings=" + this.textPaint.getFontVariationSettings());
      }

      sb.append(", textDir=" + this.textDirection);
      sb.append(", breakStrategy=" + this.breakStrategy);
      sb.append(", hyphenationFrequency=" + this.hyphenationFrequency);
      sb.append("}");
      return sb.toString();
   }
}
