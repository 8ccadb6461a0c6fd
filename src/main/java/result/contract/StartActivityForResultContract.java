/*
 * Passes the caller's intent through unchanged as the launch intent and wraps the returned code
 * and data intent in an ActivityResult, with no synchronous answer.
 */
package result.contract;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;

import q1.e_2;

public final class StartActivityForResultContract extends ResultContract {
   @Override
   public final Intent createIntent(ComponentActivity context, Object input) {
      Intent intent = (Intent) input;
      e_2.j("context", context);
      e_2.j("input", intent);
      return intent;
   }

   @Override
   public final Object parseResult(int resultCode, Intent intent) {
      return new ActivityResult(resultCode, intent);
   }
}
