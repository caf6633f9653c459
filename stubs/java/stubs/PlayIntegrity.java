/*
 * Stand-in for Play Integrity's device side (the Play Store app is not here). The manager answers a
 * token that carries the request's nonce and the app's package name, or, when a test sets
 * failWithErrorCode, fails with the library's own IntegrityServiceException for that code.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IntegrityManagerFactory.class, isInAndroidSdk = false)
public class PlayIntegrity {
  /** An IntegrityErrorCode the next requests fail with; 0 lets them succeed. */
  public static int failWithErrorCode = 0;

  @Implementation
  public static IntegrityManager create(Context context) {
    return request -> {
      if (failWithErrorCode != 0) return Tasks.forException(serviceException(failWithErrorCode));
      try {
        String claims =
            new JSONObject().put("nonce", request.nonce()).put("packageName", context.getPackageName()).toString();
        String token = Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
        return Tasks.forResult(
            new IntegrityTokenResponse() {
              @Override
              public String token() {
                return token;
              }

              @Override
              public Task<Integer> showDialog(Activity activity, int type) {
                return Tasks.forException(new UnsupportedOperationException("no dialog here"));
              }
            });
      } catch (JSONException e) {
        return Tasks.forException(e);
      }
    };
  }

  private static Exception serviceException(int code) {
    try {
      Constructor<IntegrityServiceException> constructor =
          IntegrityServiceException.class.getDeclaredConstructor(int.class, Throwable.class);
      constructor.setAccessible(true);
      return constructor.newInstance(code, null);
    } catch (ReflectiveOperationException e) {
      return new IllegalStateException(e);
    }
  }
}
