/*
 * Checks the library part through its own code: the two activity-result contracts, TextParams,
 * ResourceViewModel.b() and s_2's helpers.
 */
package library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;

import app.viewmodel.ResourceViewModel;
import com.adjust.sdk.s_2;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import result.contract.RequestMultiplePermissionsContract;
import result.contract.StartActivityForResultContract;
import text.layout.TextParams;

/**
 * Each test builds its own subject and shares no state with the others. Robolectric supplies a
 * working ComponentActivity, and its shadow application holds the permission grants that the
 * contract sees.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {
   private static final String CAMERA = "android.permission.CAMERA";
   private static final String MIC = "android.permission.RECORD_AUDIO";
   private static final String EXTRA = "androidx.activity.result.contract.extra.PERMISSIONS";

   @Test
   public void permissionsContract() {
      ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
      RequestMultiplePermissionsContract contract = new RequestMultiplePermissionsContract();
      String[] both = {CAMERA, MIC};
      assertArrayEquals(both, contract.createIntent(activity, both).getStringArrayExtra(EXTRA));
      // An empty request is answered at once with an empty map, so nothing has to be asked.
      assertEquals(Map.of(), contract.getSynchronousResult(activity, new String[0]).value);
      shadowOf(activity.getApplication()).grantPermissions(CAMERA);
      // With only CAMERA granted there is no synchronous answer, and null means the system must be
      // asked.
      assertNull(contract.getSynchronousResult(activity, both));
      shadowOf(activity.getApplication()).grantPermissions(MIC);
      // Once every name is granted the answer comes without a request, with each name mapped to
      // true.
      assertEquals(Map.of(CAMERA, true, MIC, true), contract.getSynchronousResult(activity, both).value);

      // Grant codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED. The expected map pairs
      // MIC with -1, so the null name is dropped and the remaining names are matched to codes by
      // position: CAMERA gets 0 and MIC gets -1.
      Intent reply = new Intent().putExtra(EXTRA, new String[] {CAMERA, null, MIC})
         .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1, 0});
      assertEquals(Map.of(CAMERA, true, MIC, false), contract.parseResult(-1, reply));
      // Result code 0 (RESULT_CANCELED) gives an empty map even though the intent still holds
      // names and codes.
      assertEquals(Map.of(), contract.parseResult(0, reply));
   }

   @Test
   public void startForResultContract() {
      ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
      StartActivityForResultContract contract = new StartActivityForResultContract();
      Intent intent = new Intent("x");
      assertSame(intent, contract.createIntent(activity, intent));
      // Code 3 is not a standard result, yet it comes back unchanged with the same intent, so the
      // contract wraps whatever it is given.
      ActivityResult result = (ActivityResult) contract.parseResult(3, intent);
      assertEquals(3, result.getResultCode());
      assertSame(intent, result.getData());
   }

   @Test
   public void textParams() {
      TextParams a = params(12f);
      TextParams b = params(12f);
      TextParams c = params(14f);
      assertEquals(a, b);
      assertEquals(a.hashCode(), b.hashCode());
      assertEquals(a.toString(), b.toString());
      // Only the text size differs here, and that alone changes both equality and toString.
      assertNotEquals(a, c);
      assertNotEquals(a.toString(), c.toString());
   }

   private static TextParams params(float size) {
      TextPaint paint = new TextPaint();
      paint.setTextSize(size);
      return new TextParams(paint, TextDirectionHeuristics.LTR, 0, 0);
   }

   @Test
   public void resourceViewModelClosesAndClearsStore() {
      ResourceViewModel model = new ResourceViewModel();
      model.b();
      assertEquals(0, model.store.size);

      boolean[] closed = {false};
      // The array has two slots but size is 1, so only the closeable at index 0 counts; b() must
      // close it, null its slot and reset size to 0.
      model.store.values = new Object[] {(AutoCloseable) () -> closed[0] = true, null};
      model.store.size = 1;
      model.b();
      assertTrue(closed[0]);
      assertNull(model.store.values[0]);
      assertEquals(0, model.store.size);
   }

   @Test
   public void s2Helpers() {
      // The spec built from d()'s builder carries the keystore alias key2.
      assertEquals("key2", s_2.d().build().getKeystoreAlias());
      StaticLayout.Builder builder = StaticLayout.Builder.obtain("ab", 0, 2, new TextPaint(), 100);
      s_2.h(builder, TextDirectionHeuristics.RTL);
      // This only checks that the builder still builds after h() is given RTL.
      assertNotNull(builder.build());
   }
}
