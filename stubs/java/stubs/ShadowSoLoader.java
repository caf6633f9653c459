/*
 * Stand-in for SoLoader's native-library loading (React Native's .so files cannot load on the
 * JVM): initialising and loading do nothing, as if every library were already loaded.
 */
package stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
  @Implementation
  public static void init(Context context, ExternalSoMapping mapping) {}

  @Implementation
  public static boolean loadLibrary(String name) {
    return true;
  }
}
