/*
 * Bridges JS to Google Play Integrity. requestIntegrityToken checks the challenge length and asks
 * the integrity manager for a token, using the challenge as the nonce. It settles the promise on
 * the main thread from the task's success or failure callback, and every failure becomes a short
 * error code.
 */
package com.brinovel.attestation

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import integrity.AttestationErrorCodes

/**
 * Google Play Integrity attestation: obtains an Integrity token bound to the
 * caller's nonce.
 *
 * Every failure rejects with a stable code instead of throwing into JS.
 */
class AttestationModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "BrinoVelAttestation"

    @ReactMethod
    fun isSupported(promise: Promise) {
        // Resolves true on every device; no availability check is made here.
        promise.resolve(true)
    }

    @ReactMethod
    fun requestIntegrityToken(challenge: String, promise: Promise) {
        // Accepts challenges of 1 to 512 characters.
        if (challenge.isEmpty() || challenge.length > 512) {
            promise.reject("INVALID_CHALLENGE", "challenge")
            return
        }
        try {
            val context = reactApplicationContext.applicationContext
            val manager = IntegrityManagerFactory.create(context)
            val request = IntegrityTokenRequest.builder().setNonce(challenge).build()
            val task = manager.requestIntegrityToken(request)
            val executor = TaskExecutors.MAIN_THREAD
            // Both listeners run on the main thread, and a task fires only one of them, so the
            // promise is settled once.
            task.addOnSuccessListener(executor) { response ->
                promise.resolve(response.token())
            }
            task.addOnFailureListener(executor) { error ->
                promise.reject(errorCode(error), "integrity")
            }
        } catch (error: Exception) {
            // Errors thrown while creating the manager or building the request reject the same way
            // as an asynchronous failure.
            promise.reject(errorCode(error), "integrity")
        }
    }

    /** Returns the first known error name contained in the failure message. */
    private fun errorCode(error: Throwable): String {
        val names = AttestationErrorCodes.PLAY_INTEGRITY
        val message = error.message.orEmpty()
        // Order counts: the first listed name found in the message wins. A null message becomes
        // empty and yields INTEGRITY_ERROR.
        return names.firstOrNull { name -> message.contains(name) } ?: "INTEGRITY_ERROR"
    }
}
