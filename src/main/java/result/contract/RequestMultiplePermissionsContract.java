/*
 * Builds a permission-request intent from an array of permission names and turns the reply into a
 * map from each name to a granted flag. getSynchronousResult can skip the launch: an empty array
 * yields l_2.a, and an array whose every name gets 0 from s.e_2.a yields a map of each name to
 * true. A null from it means the intent has to be launched and parsed.
 */
package result.contract;

import android.content.Intent;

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
      String[] input2 = (String[]) input;
      e_2.j("context", context);
      e_2.j("input", input2);
      Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
         .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input2);
      e_2.i("Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)", intent);
      return intent;
   }

   @Override
   public final SynchronousResult getSynchronousResult(ComponentActivity context, Object input) {
      String[] input2 = (String[]) input;
      e_2.j("context", context);
      e_2.j("input", input2);
      // An empty array needs no launch, so l_2.a is returned directly.
      if (input2.length == 0) {
         return new SynchronousResult(l_2.a);
      } else {
         // Only answer synchronously when every permission is already granted
         for (String permission : input2) {
            if (s.e_2.a(context, permission) != 0) {
               return null;
            }
         }

         // The map capacity comes from e_2.p on the array length, raised to at least 16.
         int capacity = e_2.p(input2.length);
         if (capacity < 16) {
            capacity = 16;
         }

         // LinkedHashMap keeps the input order; a repeated name keeps its first position and is
         // still mapped to true.
         LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);

         for (String permission : input2) {
            linkedHashMap.put(permission, true);
         }

         return new SynchronousResult(linkedHashMap);
      }
   }

   @Override
   public final Object parseResult(int resultCode, Intent intent) {
      Object s = l_2.a;
      // -1 is Activity.RESULT_OK; any other code, a null intent or a missing extra leaves the
      // result as l_2.a.
      if (resultCode == -1 && intent != null) {
         String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
         int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
         if (intArrayExtra != null && stringArrayExtra != null) {
            ArrayList arrayList = new ArrayList(intArrayExtra.length);

            for (int i : intArrayExtra) {
               // A grant result of 0, PackageManager.PERMISSION_GRANTED, becomes true and any
               // other value becomes false.
               arrayList.add(i == 0);
            }

            ArrayList list = new ArrayList();

            // Null names are dropped before pairing, so later names shift onto earlier results:
            // names [A, null, B] with results [0, -1, 0] give A to true and B to false.
            for (String str : stringArrayExtra) {
               if (str != null) {
                  list.add(str);
               }
            }

            Iterator iterator = list.iterator();
            Iterator iterator2 = arrayList.iterator();
            ArrayList arrayList2 = new ArrayList(Math.min(list.size(), arrayList.size()));

            // Pairing stops at the shorter list, so extra names or results are ignored.
            while (iterator.hasNext() && iterator2.hasNext()) {
               arrayList2.add(new p1.a_2(iterator.next(), iterator2.next()));
            }

            s = f_2.J(arrayList2);
         }
      }

      return s;
   }
}
