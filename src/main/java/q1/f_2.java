/*
 * Turns a list of pairs into a map that keeps their order; a later pair with the same first value
 * replaces the earlier value. An empty list gives the shared empty map l_2.a.
 */
package q1;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import p1.a_2;

public final class f_2 {
   public static Map<Object, Object> J(List<a_2> pairs) {
      if (pairs.isEmpty()) {
         return l_2.a;
      }
      LinkedHashMap<Object, Object> map = new LinkedHashMap<>(e_2.p(pairs.size()));
      for (a_2 pair : pairs) {
         map.put(pair.first, pair.second);
      }
      return map;
   }
}
