/*
 * Checks whether this process holds a permission: 0 (PackageManager.PERMISSION_GRANTED) when it
 * does, -1 when it does not.
 */
package s;

import android.content.Context;
import android.os.Process;

public final class e_2 {
   public static int a(Context context, String permission) {
      if (permission == null) {
         throw new IllegalArgumentException("permission must be non-null");
      }
      return context.checkPermission(permission, Process.myPid(), Process.myUid());
   }
}
