/*
 * Stand-ins for the Google Play services device side (the GMS app is not here). The real client
 * libraries stay; these shadows replace the client entry points the app reaches. Each client
 * records what it is asked and answers through real Tasks from the request and the device's state:
 * Play services counts as present when the package com.google.android.gms is installed, and a
 * request fails with SecurityException, as GMS does, when the app lacks the permission it needs.
 * Tests deliver fixes and transitions the way GMS does (callbacks and intents).
 */
package stubs;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayServices {
  /** Transition requests registered, by their PendingIntent. */
  public static final Map<PendingIntent, ActivityTransitionRequest> transitionRequests = new LinkedHashMap<>();
  /** Location callbacks registered, with their requests. */
  public static final Map<LocationCallback, LocationRequest> locationRequests = new LinkedHashMap<>();

  private PlayServices() {}

  public static void reset() {
    transitionRequests.clear();
    locationRequests.clear();
  }

  static boolean granted(Context context, String... permissions) {
    for (String permission : permissions) {
      if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
    }
    return false;
  }

  static <T> T client(Class<T> type, ClientCall call) {
    Object proxy =
        Proxy.newProxyInstance(
            type.getClassLoader(),
            new Class<?>[] {type},
            (self, method, args) -> {
              if (method.getDeclaringClass() == Object.class) return method.invoke(call, args);
              return call.answer(method.getName(), args == null ? new Object[0] : args);
            });
    return type.cast(proxy);
  }

  interface ClientCall {
    Object answer(String method, Object[] args);
  }

  static Task<Void> denied(String permission) {
    return Tasks.forException(new SecurityException("missing " + permission));
  }

  @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
  public static class ShadowGoogleApiAvailability {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
      try {
        context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        return ConnectionResult.SUCCESS;
      } catch (PackageManager.NameNotFoundException missing) {
        return ConnectionResult.SERVICE_MISSING;
      }
    }
  }

  @Implements(value = ActivityRecognition.class, isInAndroidSdk = false)
  public static class ShadowActivityRecognition {
    @Implementation
    public static ActivityRecognitionClient getClient(Context context) {
      return client(
          ActivityRecognitionClient.class,
          (method, args) -> {
            switch (method) {
              case "requestActivityTransitionUpdates":
                if (!granted(context, Manifest.permission.ACTIVITY_RECOGNITION)) {
                  return denied(Manifest.permission.ACTIVITY_RECOGNITION);
                }
                transitionRequests.put((PendingIntent) args[1], (ActivityTransitionRequest) args[0]);
                return Tasks.forResult(null);
              case "removeActivityTransitionUpdates":
                transitionRequests.remove((PendingIntent) args[0]);
                return Tasks.forResult(null);
              default:
                throw new UnsupportedOperationException(method);
            }
          });
    }
  }

  @Implements(value = LocationServices.class, isInAndroidSdk = false)
  public static class ShadowLocationServices {
    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
      return client(
          FusedLocationProviderClient.class,
          (method, args) -> {
            if (method.equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
              if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return denied(Manifest.permission.ACCESS_FINE_LOCATION);
              }
              locationRequests.put((LocationCallback) args[1], (LocationRequest) args[0]);
              return Tasks.forResult(null);
            }
            if (method.equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
              locationRequests.remove(args[0]);
              return Tasks.forResult(null);
            }
            throw new UnsupportedOperationException(method);
          });
    }
  }
}
