/*
 * Stand-in for Firebase Crashlytics' client entry point (the SDK is not served by the registries
 * this build reaches). It keeps the custom keys it is given; nothing is sent anywhere. Compiled with
 * the main code only because MainApplication imports it; a device build links the real SDK.
 */
package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
  public final Map<String, String> customKeys = new ConcurrentHashMap<>();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void setCustomKey(String key, String value) {
    customKeys.put(key, value);
  }
}
