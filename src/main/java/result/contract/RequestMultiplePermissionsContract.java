/*
 * Builds a permission-request intent from an array of permission names and turns the reply into a
 * map from each name to a granted flag. getSynchronousResult can skip the launch: an empty array
 * yields l_2.a, and an array whose every name s.e_2.a finds granted yields a map of each name to
 * true. A null from it means the intent has to be launched and parsed.
 */
package result.contract;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import q1.e_2;
import q1.f_2;
import q1.l_2;

public final class RequestMultiplePermissionsContract extends ResultContract {
   @Override
   public final Intent createIntent(ComponentActivity context, Object input) {
      String[] permissions = (String[]) input;
      e_2.j("context", context);
      e_2.j("input", permissions);
      Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
         .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
      e_2.i("Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)", intent);
      return intent;
   }

   @Override
   public final SynchronousResult getSynchronousResult(ComponentActivity context, Object input) {
      String[] permissions = (String[]) input;
      e_2.j("context", context);
      e_2.j("input", permissions);
      // An empty array needs no launch, so l_2.a is returned directly.
      if (permissions.length == 0) {
         return new SynchronousResult(l_2.a);
      } else {
         // Only answer synchronously when every permission is already granted
         for (String permission : permissions) {
            if (s.e_2.a(context, permission) != PackageManager.PERMISSION_GRANTED) {
               return null;
            }
         }

         // The map capacity comes from e_2.p on the array length, raised to at least 16.
         int capacity = e_2.p(permissions.length);
         if (capacity < 16) {
            capacity = 16;
         }

         // LinkedHashMap keeps the input order; a repeated name keeps its first position and is
         // still mapped to true.
         LinkedHashMap granted = new LinkedHashMap(capacity);

         for (String permission : permissions) {
            granted.put(permission, true);
         }

         return new SynchronousResult(granted);
      }
   }

   @Override
   public final Object parseResult(int resultCode, Intent intent) {
      Object result = l_2.a;
      // Any other code, a null intent or a missing extra leaves the result as l_2.a.
      if (resultCode == Activity.RESULT_OK && intent != null) {
         String[] names = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
         int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
         if (grantResults != null && names != null) {
            ArrayList grantedFlags = new ArrayList(grantResults.length);

            for (int grantResult : grantResults) {
               // PERMISSION_GRANTED becomes true and any other value becomes false.
               grantedFlags.add(grantResult == PackageManager.PERMISSION_GRANTED);
            }

            ArrayList nonNullNames = new ArrayList();

            // Null names are dropped before pairing, so later names shift onto earlier results:
            // names [A, null, B] with results [0, -1, 0] give A to true and B to false.
            for (String name : names) {
               if (name != null) {
                  nonNullNames.add(name);
               }
            }

            Iterator nameIterator = nonNullNames.iterator();
            Iterator flagIterator = grantedFlags.iterator();
            ArrayList pairs = new ArrayList(Math.min(nonNullNames.size(), grantedFlags.size()));

            // Pairing stops at the shorter list, so extra names or results are ignored.
            while (nameIterator.hasNext() && flagIterator.hasNext()) {
               pairs.add(new p1.a_2(nameIterator.next(), flagIterator.next()));
            }

            result = f_2.J(pairs);
         }
      }

      return result;
   }
}
