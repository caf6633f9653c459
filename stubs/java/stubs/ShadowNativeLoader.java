/*
 * Stand-in for fbjni's NativeLoader (used by HybridData): loads nothing, since React Native's
 * native libraries cannot load on the JVM.
 */
package stubs;

import com.facebook.soloader.nativeloader.NativeLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeLoader.class, isInAndroidSdk = false)
public class ShadowNativeLoader {
  @Implementation
  public static boolean loadLibrary(String name) {
    return true;
  }
}
