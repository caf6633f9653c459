package crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    private val random = SecureRandom()

    /** [length] bytes from a cryptographically strong generator. */
    fun randomBytes(length: Int): ByteArray = ByteArray(length).also { random.nextBytes(it) }

    /** AES-GCM here takes a 256-bit key and the 12-byte IV; anything else is refused. */
    fun checkKeyAndIv(key: ByteArray, iv: ByteArray) {
        require(key.size == 32) { "AES key must be 32 bytes" }
        require(iv.size == 12) { "GCM IV must be 12 bytes" }
    }

    /** Decrypts and authenticates what AES-GCM with a 128-bit tag produced; empty [aad] is none. */
    fun gcmDecrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray {
        checkKeyAndIv(key, iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        return cipher.doFinal(ciphertext)
    }
}
