/*
 * Exercises the alert crypto native module through its promise API: each call runs with a fresh
 * TestPromise and the test reads the resolved value or the rejection code. Values pass in and out
 * as NO_WRAP Base64 strings, so the helpers convert between bytes and text on both sides. Key
 * pairs are held under an alias: ensureKeyPair reports the public key as SPKI Base64, encryption
 * takes that public key, and decryption takes only the alias. The reference secret is read back
 * from a file under the app's files directory, which one test overwrites to see how the module
 * handles it.
 */
package com.brinovel.alerts

import android.util.Base64
import com.brinovel.TestPromise
import com.brinovel.legacycleanup.LegacyTagCleanupModule
import com.brinovel.module
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.security.KeyPairGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlertCryptoModuleTest {
    /**
     * Looked up by its registered module name, so the test reaches the same instance the bridge
     * would expose.
     */
    private val crypto: AlertCryptoModule = module("BrinoVelAlertCrypto")

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun bytes(text: String) = Base64.decode(text, Base64.NO_WRAP)
    /**
     * Builds a promise, lets the block hand it to a module method, and waits for it to settle;
     * callers read value on success or code on rejection.
     */
    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()

    /**
     * Only the SPKI field of the returned map is used; the double bang makes a missing field fail
     * the test at this point.
     */
    private fun spki(alias: String) =
        (call { crypto.ensureKeyPair(alias, it) }.value as ReadableMap).getString("spkiB64")!!

    @Test
    fun keyPairIsReusedUntilDeletedAndUnwrapsWhatWasWrappedToIt() {
        val first = spki("parent")
        // A second ensure for the same alias returns the same public key, so no new pair is
        // generated while one exists.
        assertEquals(first, spki("parent"))
        val secret = b64("alert key".toByteArray())
        // The wrap goes to the public key as text, while the unwrap names only the alias, so the
        // private half has to be the one ensureKeyPair kept.
        val wrapped = call { crypto.rsaOaepEncrypt(first, secret, it) }.value as String
        assertEquals(secret, call { crypto.rsaOaepDecrypt("parent", wrapped, it) }.value)
        call { crypto.deleteKeyPair("parent", it) }
        // After deletion, ensuring the alias again yields a different public key, showing the old
        // pair is gone.
        assertNotEquals(first, spki("parent"))
    }

    @Test
    fun wrappingRefusesKeysUnder2048BitsAndUnwrappingWithoutAKeyFails() {
        // A 1024-bit pair made here, outside the module, gives a valid key that is below the size
        // the module accepts.
        val small = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        assertEquals("wrap_failed", call { crypto.rsaOaepEncrypt(b64(small.public.encoded), b64(byteArrayOf(1)), it) }.code)
        // No pair was ever made for this alias, so the module has no private key to decrypt with
        // and rejects.
        assertEquals("unwrap_failed", call { crypto.rsaOaepDecrypt("nobody", b64(ByteArray(384)), it) }.code)
    }

    @Test
    fun aesGcmRoundTripsWithAndWithoutAadAndRejectsTampering() {
        val key = b64(ByteArray(32) { it.toByte() })
        val iv = b64(ByteArray(12) { 7 })
        val plain = b64("meet at noon".toByteArray())
        // Runs the whole round trip twice, first with an empty AAD string and then with an encoded
        // header.
        for (aad in listOf("", b64("header".toByteArray()))) {
            val sealed = call { crypto.aesGcmEncrypt(key, iv, plain, aad, it) }.value as String
            assertEquals(plain, call { crypto.aesGcmDecrypt(key, iv, sealed, aad, it) }.value)
            // Flips the lowest bit of the last byte of the sealed output; the test expects the
            // module to reject the altered data.
            val tampered = bytes(sealed).also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
            assertEquals("decrypt_failed", call { crypto.aesGcmDecrypt(key, iv, b64(tampered), aad, it) }.code)
        }
        // A 16-byte key or an 8-byte IV is not what this AES-GCM takes.
        assertEquals("encrypt_failed", call { crypto.aesGcmEncrypt(b64(ByteArray(16)), iv, plain, "", it) }.code)
        // Length checks reject a bad key or IV before any encryption takes place.
        assertEquals("encrypt_failed", call { crypto.aesGcmEncrypt(key, b64(ByteArray(8)), plain, "", it) }.code)
    }

    @Test
    fun hmacMatchesRfc4231AndRefusesAnEmptyKey() {
        // RFC 4231 test case 2.
        val mac = call { crypto.hmacSha256(b64("Jefe".toByteArray()), b64("what do ya want for nothing?".toByteArray()), it) }
        assertEquals(
            "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
            bytes(mac.value as String).joinToString("") { "%02x".format(it) },
        )
        // An empty key string is refused with its own code rather than producing a MAC.
        assertEquals("hmac_failed", call { crypto.hmacSha256("", b64(byteArrayOf(1)), it) }.code)
    }

    @Test
    fun randomBytesAndTheReferenceSecret() {
        // The requested count of 24 is the decoded length, not the length of the Base64 text.
        assertEquals(24, bytes(call { crypto.randomBytes(24, it) }.value as String).size)
        val secret = call { crypto.refSecret(it) }.value as String
        assertEquals(32, bytes(secret).size)
        // Two calls in a row return the same secret, so it is stored and reused rather than drawn
        // again.
        assertEquals(secret, call { crypto.refSecret(it) }.value)
        // Puts 40 bytes in the secret file, which is not the 32-byte length refSecret returns, so
        // the next call must handle a stored secret of the wrong size.
        File(RuntimeEnvironment.getApplication().filesDir, "alerts/ref-secret.bin").writeBytes(ByteArray(40))
        val replaced = call { crypto.refSecret(it) }.value as String
        assertNotEquals(secret, replaced)
        // The replacement is then stable across calls, as the original was.
        assertArrayEquals(bytes(replaced), bytes(call { crypto.refSecret(it) }.value as String))
    }

    @Test
    fun legacyTagCleanupResolvesTrueEveryTime() {
        // A second module checked here; clearing twice must resolve true both times, so repeating
        // the call on a cleared state is not an error.
        val cleanup: LegacyTagCleanupModule = module("BrinoVelLegacyTagCleanup")
        assertEquals(true, call { cleanup.clear(it) }.value)
        assertEquals(true, call { cleanup.clear(it) }.value)
    }
}
