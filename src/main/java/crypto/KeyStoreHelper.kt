package crypto

import java.security.KeyStore

/** The Android keystore holding the alert keys; also the lock for check-then-change on it. */
object KeyStoreHelper {
    /** The keystore alias of the alert key pair JavaScript names [alias]. */
    fun keyStoreAlias(alias: String): String = "brinovel.alert.$alias"

    fun loadStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
}
