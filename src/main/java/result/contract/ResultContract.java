/*
 * Base contract for launching an activity and turning its result code and intent into a value;
 * subclasses may answer synchronously instead.
 */
package result.contract;

import android.content.Intent;

import androidx.activity.ComponentActivity;

import q1.e_2;

public abstract class ResultContract {
   public SynchronousResult getSynchronousResult(ComponentActivity context, Object input) {
      e_2.j("context", context);
      return null;
   }

   public abstract Intent createIntent(ComponentActivity context, Object input);

   public abstract Object parseResult(int resultCode, Intent intent);
}
