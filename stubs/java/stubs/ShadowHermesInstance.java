/*
 * Stand-in for the Hermes JS engine's native half, which cannot run on the JVM: the instance gets
 * an empty HybridData instead of a native engine.
 */
package stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.runtime.hermes.HermesInstance;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HermesInstance.class, isInAndroidSdk = false)
public class ShadowHermesInstance {
  @Implementation
  protected static HybridData initHybrid(Object companion, boolean allocInOldGenBeforeTTI) {
    return new HybridData();
  }
}
