/*
 * Stand-in for React Native's loaded JavaScript instance (no JS engine or bundle runs on the JVM).
 * It shadows the app's real ReactHostImpl only where the host reports a React context: start()
 * gives the host a context as a loaded instance would and tells the registered
 * ReactInstanceEventListeners. That context's AppRegistry plays the JavaScript side of headless
 * tasks: a task whose key JavaScript registered (registeredTasks) is recorded as started and runs
 * until finished; one with no registered key is finished at once, as React Native's JavaScript
 * AppRegistry does. It registers no native modules.
 */
package stubs;

import android.content.Context;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.internal.bolts.Task;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactHostImpl.class, isInAndroidSdk = false)
public class ReactHostStandIn {
  /** Task keys the JavaScript side registered. */
  public static final Set<String> registeredTasks = new HashSet<>();
  /** Headless tasks started on the loaded instance: task id to task key. */
  public static final Map<Integer, String> startedTasks = new LinkedHashMap<>();

  private final List<ReactInstanceEventListener> listeners = new ArrayList<>();
  private ReactContext context;


  public static void reset() {
    registeredTasks.clear();
    startedTasks.clear();
  }

  @Implementation
  public TaskInterface<Void> start() {
    if (context == null) {
      context = new LoadedContext(RuntimeEnvironment.getApplication());
      for (ReactInstanceEventListener listener : new ArrayList<>(listeners)) {
        listener.onReactContextInitialized(context);
      }
    }
    return Task.forResult(null);
  }

  @Implementation
  public ReactContext getCurrentReactContext() {
    return context;
  }

  @Implementation
  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  @Implementation
  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  /** The React context of a loaded instance, whose AppRegistry is the JavaScript side above. */
  static final class LoadedContext extends BridgeReactContext {
    LoadedContext(Context base) {
      super(base);
    }

    @Override
    public boolean hasActiveReactInstance() {
      return true;
    }

    /** The stand-in instance registers no native modules of its own. */
    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> type) {
      return null;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
      if (type != AppRegistry.class) throw new UnsupportedOperationException(type.getName());
      Object registry =
          Proxy.newProxyInstance(
              type.getClassLoader(),
              new Class<?>[] {type},
              (self, method, args) -> {
                if (!method.getName().equals("startHeadlessTask")) {
                  throw new UnsupportedOperationException(method.getName());
                }
                int taskId = (Integer) args[0];
                if (registeredTasks.contains((String) args[1])) {
                  startedTasks.put(taskId, (String) args[1]);
                } else {
                  UiThreadUtil.runOnUiThread(() -> HeadlessJsTaskContext.getInstance(this).finishTask(taskId));
                }
                return null;
              });
      return type.cast(registry);
    }
  }
}
