/*
 * Exposes RSA-OAEP, AES-GCM, HMAC-SHA256, random bytes and keystore key management to JavaScript,
 * passing every key, input and result as strings through encode and decode. Each React method
 * hands its body to run, which queues it on one daemon thread shared by all module instances, so
 * calls execute one at a time in submission order. resolveOrReject resolves the promise with the
 * body's return value and turns any Throwable into a rejection with the method's fixed error code.
 * Keystore changes also lock on KeyStoreHelper, and the reference secret is guarded by its
 * holder's lock and stored on disk wrapped under an AES key.
 */
package com.brinovel.alerts

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import crypto.CryptoUtils
import crypto.KeyStoreHelper
import crypto.RefSecretHolder
import crypto.WrappingKeys
import crypto.decode
import crypto.encode
import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

class AlertCryptoModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * Lazy, so the holder for files/alerts/ref-secret.bin is only created on the first refSecret
   * call, which already runs on the executor thread.
   */
  private val refSecrets: RefSecretHolder by lazy { createRefSecrets(reactContext) }

  override fun getName(): String = NAME

  /**
   * Returns at once; the promise settles later on the executor thread, and errorCode is used only
   * if block throws.
   */
  private fun run(promise: Promise, errorCode: String, block: () -> Any?) {
    executor.execute { resolveOrReject(promise, block, errorCode) }
  }

  @ReactMethod
  fun ensureKeyPair(alias: String, promise: Promise) {
    run(promise, "key_failed") { ensureKeyPairBody(alias) }
  }

  @ReactMethod
  fun deleteKeyPair(alias: String, promise: Promise) {
    run(promise, "delete_failed") { deleteKeyPairBody(alias) }
  }

  @ReactMethod
  fun rsaOaepEncrypt(spki: String, data: String, promise: Promise) {
    run(promise, "wrap_failed") { rsaOaepEncryptBody(spki, data) }
  }

  @ReactMethod
  fun rsaOaepDecrypt(alias: String, data: String, promise: Promise) {
    run(promise, "unwrap_failed") { rsaOaepDecryptBody(alias, data) }
  }

  @ReactMethod
  fun hmacSha256(key: String, data: String, promise: Promise) {
    run(promise, "hmac_failed") { hmacSha256Body(key, data) }
  }

  @ReactMethod
  fun randomBytes(length: Int, promise: Promise) {
    run(promise, "random_failed") { encode(CryptoUtils.randomBytes(length)) }
  }

  @ReactMethod
  fun aesGcmEncrypt(key: String, iv: String, plaintext: String, aad: String, promise: Promise) {
    run(promise, "encrypt_failed") { aesGcmEncryptBody(key, iv, plaintext, aad) }
  }

  @ReactMethod
  fun aesGcmDecrypt(key: String, iv: String, ciphertext: String, aad: String, promise: Promise) {
    run(promise, "decrypt_failed") { aesGcmDecryptBody(key, iv, ciphertext, aad) }
  }

  @ReactMethod
  fun refSecret(promise: Promise) {
    // Passes the module itself because refSecretBody lives in the companion and needs this
    // instance's lazy holder.
    run(promise, "ref_secret_failed") { refSecretBody(this) }
  }

  companion object {
    const val NAME: String = "BrinoVelAlertCrypto"
    private const val TAG: String = "BrinoVelAlerts"
    /**
     * A single thread for every instance means a slow 3072-bit key generation delays every crypto
     * call queued behind it; being a daemon, it does not keep the process alive.
     */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> createExecutorThread(runnable) }

    private fun createExecutorThread(runnable: Runnable): Thread {
      return Thread(runnable, "brinovel-alert-crypto").apply { isDaemon = true }
    }

    private fun ensureKeyPairBody(alias: String): WritableMap {
      val result = Arguments.createMap()
      val spkiB64: String
      synchronized(KeyStoreHelper) {
        val keyStoreAlias = KeyStoreHelper.keyStoreAlias(alias)
        val store = KeyStoreHelper.loadStore()
        val publicKey = store.getCertificate(keyStoreAlias)?.publicKey
        // A key is generated when the certificate yields no public key or the alias is absent;
        // otherwise the stored public key is returned, so repeated calls for one alias give the
        // same SPKI.
        if (publicKey == null || !store.containsAlias(keyStoreAlias)) {
          val generator =
              KeyPairGenerator.getInstance(
                  KeyProperties.KEY_ALGORITHM_RSA,
                  "AndroidKeyStore",
              )
          // The key may only decrypt, with OAEP padding and SHA-1 or SHA-256 digests;
          // rsaOaepDecryptBody uses SHA-1 with MGF1-SHA1, which this list must keep allowing.
          generator.initialize(
              KeyGenParameterSpec.Builder(
                      keyStoreAlias,
                      KeyProperties.PURPOSE_DECRYPT,
                  )
                  .setKeySize(3072)
                  .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                  .build()
          )
          spkiB64 = encode(generator.generateKeyPair().public.encoded)
        } else {
          spkiB64 = encode(publicKey.encoded)
        }
      }
      result.putString("spkiB64", spkiB64)
      return result
    }

    private fun deleteKeyPairBody(alias: String): Any? {
      synchronized(KeyStoreHelper) {
        val keyStoreAlias = KeyStoreHelper.keyStoreAlias(alias)
        val store = KeyStoreHelper.loadStore()
        // Deleting an absent alias does nothing, so the promise resolves with null either way.
        if (store.containsAlias(keyStoreAlias)) {
          store.deleteEntry(keyStoreAlias)
        }
      }
      return null
    }

    private fun rsaOaepEncryptBody(spki: String, data: String): String {
      val recipient = decode(spki)
      val plaintext = decode(data)
      val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(recipient))
      val rsaKey = publicKey as? RSAPublicKey
      // Rejects non-RSA keys and moduli under 2048 bits; a 1024-bit key, for example, fails here
      // before any encryption.
      if (rsaKey == null || rsaKey.modulus.bitLength() < 2048) {
        throw IllegalArgumentException("recipient key is not an RSA key of at least 2048 bits")
      }
      // The parameters match rsaOaepDecryptBody exactly: SHA-1 for the OAEP digest and MGF1, with
      // an empty label. With a 3072-bit recipient, the plaintext may be at most 384 - 2*20 - 2 =
      // 342 bytes, and doFinal throws above that.
      val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
      cipher.init(
          Cipher.ENCRYPT_MODE,
          publicKey,
          OAEPParameterSpec(
              "SHA-1",
              "MGF1",
              MGF1ParameterSpec.SHA1,
              PSource.PSpecified.DEFAULT,
          ),
      )
      return encode(cipher.doFinal(plaintext))
    }

    private fun rsaOaepDecryptBody(alias: String, data: String): String {
      val wrapped = decode(data)
      val store = KeyStoreHelper.loadStore()
      // A missing alias or a non-private key becomes the no-key error instead of a cast failure.
      val privateKey =
          store.getKey(KeyStoreHelper.keyStoreAlias(alias), null) as? PrivateKey
              ?: throw IllegalStateException("no alert key on this device")
      val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
      cipher.init(
          Cipher.DECRYPT_MODE,
          privateKey,
          OAEPParameterSpec(
              "SHA-1",
              "MGF1",
              MGF1ParameterSpec.SHA1,
              PSource.PSpecified.DEFAULT,
          ),
      )
      return encode(cipher.doFinal(wrapped))
    }

    private fun aesGcmEncryptBody(key: String, iv: String, plaintext: String, aad: String): String {
      val rawKey = decode(key)
      // The finally zeroes the decoded key bytes on every exit path, including failures while
      // decoding or encrypting.
      try {
        val ivBytes = decode(iv)
        val plain = decode(plaintext)
        val aadBytes = decode(aad)
        CryptoUtils.checkKeyAndIv(rawKey, ivBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(rawKey, "AES"),
            GCMParameterSpec(128, ivBytes),
        )
        // Empty AAD skips updateAAD, and GCM with no AAD authenticates only the ciphertext, so an
        // empty aad string and no AAD give the same output.
        if (aadBytes.size != 0) {
          cipher.updateAAD(aadBytes)
        }
        // The output is ciphertext followed by a 16-byte tag, so 10 plaintext bytes come out as
        // 26.
        return encode(cipher.doFinal(plain))
      } finally {
        rawKey.fill(0)
      }
    }

    private fun aesGcmDecryptBody(
        key: String,
        iv: String,
        ciphertext: String,
        aad: String,
    ): String {
      val rawKey = decode(key)
      try {
        val ivBytes = decode(iv)
        val cipherBytes = decode(ciphertext)
        val aadBytes = decode(aad)
        return encode(CryptoUtils.gcmDecrypt(rawKey, ivBytes, cipherBytes, aadBytes))
      } finally {
        rawKey.fill(0)
      }
    }

    private fun hmacSha256Body(key: String, data: String): String {
      val keyBytes = decode(key)
      val dataBytes = decode(data)
      // Only an empty key is refused; empty data is accepted and yields the 32-byte MAC of no
      // input.
      if (keyBytes.size == 0) {
        throw IllegalArgumentException("HMAC key is empty")
      }
      val mac = Mac.getInstance("HmacSHA256")
      mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
      return encode(mac.doFinal(dataBytes))
    }

    private fun createRefSecrets(context: ReactApplicationContext): RefSecretHolder {
      val directory = File(context.filesDir, "alerts")
      return RefSecretHolder(File(directory, "ref-secret.bin"))
    }

    // The secret file holds a 12-byte IV followed by the AES-GCM wrapped 32-byte secret.
    private fun refSecretBody(module: AlertCryptoModule): String {
      val refSecrets = module.refSecrets
      val secret: ByteArray =
          synchronized(refSecrets.lock) {
            if (refSecrets.file.isFile) {
              try {
                val stored: ByteArray = refSecrets.file.readBytes()
                // A 12-byte IV plus a 16-byte tag make 28 bytes, so a file of that size or smaller
                // cannot hold a secret; a valid file is 12 + 32 + 16 = 60 bytes.
                if (stored.size <= 28) {
                  throw IllegalArgumentException("wrapped secret too short")
                }
                val wrappingKey =
                    WrappingKeys.wrappingKey(false)
                        ?: throw IllegalStateException("wrapping key missing")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The first 12 bytes are the IV; everything after offset 12 is the ciphertext with
                // its tag.
                cipher.init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(128, stored, 0, 12))
                val unwrapped: ByteArray = cipher.doFinal(stored, 12, stored.size - 12)
                // Only an exact 32-byte result is returned; any other length, or any exception,
                // falls through to regeneration.
                if (unwrapped.size == 32) {
                  return@synchronized unwrapped
                }
              } catch (e: Exception) {
                // An unreadable secret is replaced by a new one below.
              }
              // The keystore wrapping entry is deleted only on this path, where a file existed but
              // did not yield a secret; when no file exists, the entry is left in place.
              val store = KeyStoreHelper.loadStore()
              if (store.containsAlias("brinovel.alert-refsecret.wrap")) {
                store.deleteEntry("brinovel.alert-refsecret.wrap")
              }
            }
            val fresh = CryptoUtils.randomBytes(32)
            val directory =
                refSecrets.file.absoluteFile.parentFile
                    ?: throw IOException("no directory for the reference secret")
            if (!directory.isDirectory && !directory.mkdirs()) {
              throw IOException("could not create ${directory.name}")
            }
            val temporary = File(directory, refSecrets.file.name + ".tmp")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is supplied, so the provider chooses it; it must be 12 bytes to match the
            // fixed prefix that the read path slices off.
            cipher.init(Cipher.ENCRYPT_MODE, WrappingKeys.wrappingKey(true))
            val iv = cipher.iv
            if (iv.size != 12) {
              throw IllegalStateException("unexpected IV length")
            }
            val wrapped: ByteArray = cipher.doFinal(fresh)
            // Writing to a .tmp sibling and then renaming keeps a half-written file from being
            // read as the secret; if the first rename fails, the old file is deleted and the
            // rename is tried once more.
            temporary.writeBytes(iv + wrapped)
            if (!temporary.renameTo(refSecrets.file)) {
              refSecrets.file.delete()
              if (!temporary.renameTo(refSecrets.file)) {
                throw IOException("could not store the reference secret")
              }
            }
            // The fresh plaintext is returned directly, and later calls unwrap it from disk.
            fresh
          }
      return encode(secret)
    }

    private fun resolveOrReject(
        promise: Promise,
        block: () -> Any?,
        errorCode: String,
    ) {
      try {
        promise.resolve(block.invoke())
      } catch (failure: Throwable) {
        // Only the error code and the exception class name are logged, never the exception
        // message.
        Log.w(TAG, "$errorCode: ${failure.javaClass.simpleName}")
        // Every failure, whatever its cause, reaches JavaScript as the method's fixed code with
        // the same generic message.
        promise.reject(errorCode, "The alert encryption operation failed on this device.")
      }
    }
  }
}
