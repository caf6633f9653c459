/*
 * Part of the Android keystore stand-in: registers AndroidKeyStoreProvider (a fresh, empty store)
 * when Robolectric sets up each test's application, before the app runs, as the platform installs
 * its keystore provider at process start.
 */
package stubs;

import java.security.Security;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class KeystoreInstaller implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }
}
