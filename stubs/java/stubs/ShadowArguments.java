/*
 * Stand-in for React Native's Arguments, whose maps and arrays are native (C++) objects: it answers
 * React Native's own Java-only map and array.
 */
package stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  @Implementation
  public static WritableArray fromList(List<?> list) {
    return JavaOnlyArray.from(list);
  }
}
