/*
 * Static helpers: one opens a keystore key-spec builder for alias "key2" with purpose flag 4, the
 * other sets a StaticLayout builder's text direction.
 */
package com.adjust.sdk;

import android.security.keystore.KeyGenParameterSpec;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

public abstract class s_2 {
   public static KeyGenParameterSpec.Builder d() {
      return new KeyGenParameterSpec.Builder("key2", 4);
   }

   public static void h(StaticLayout.Builder builder, TextDirectionHeuristic heuristic) {
      builder.setTextDirection(heuristic);
   }
}
