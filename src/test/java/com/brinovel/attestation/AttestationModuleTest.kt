/*
 * Drives the attestation module against a Play Integrity stub, checking that a valid challenge
 * yields a token carrying that challenge and that failures come back as named rejection codes. The
 * stub's failWithErrorCode field is shared static state, so a test that sets it must have it reset
 * afterwards.
 */
package com.brinovel.attestation

import android.util.Base64
import com.brinovel.TestPromise
import com.brinovel.module
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PlayIntegrity

@RunWith(RobolectricTestRunner::class)
class AttestationModuleTest {
    private val attestation: AttestationModule = module("BrinoVelAttestation")

    @After
    fun reset() {
        // Puts the stub back to succeeding, since an error code left here would make the next
        // test's requests fail.
        PlayIntegrity.failWithErrorCode = 0
    }

    @Test
    fun requestsATokenBoundToTheChallenge() {
        assertEquals(true, TestPromise().also { attestation.isSupported(it) }.await().value)
        val token = TestPromise().also { attestation.requestIntegrityToken("challenge-1234567890", it) }.await().value as String
        // The stub's token is URL-safe Base64 of a JSON object, so its claims can be read directly
        // to find the nonce.
        val claims = JSONObject(String(Base64.decode(token, Base64.URL_SAFE)))
        assertEquals("challenge-1234567890", claims.getString("nonce"))
    }

    @Test
    fun rejectsBadChallengesAndNamesTheFailure() {
        // An empty challenge and a 513-character one are both refused before any request is made.
        for (challenge in listOf("", "x".repeat(513))) {
            assertEquals("INVALID_CHALLENGE", TestPromise().also { attestation.requestIntegrityToken(challenge, it) }.await().code)
        }
        PlayIntegrity.failWithErrorCode = -3 // NETWORK_ERROR
        assertEquals("NETWORK_ERROR", TestPromise().also { attestation.requestIntegrityToken("abc", it) }.await().code)
        PlayIntegrity.failWithErrorCode = -999 // no documented code
        // An error code the module does not map falls back to a generic name instead of failing.
        assertEquals("INTEGRITY_ERROR", TestPromise().also { attestation.requestIntegrityToken("abc", it) }.await().code)
    }
}
