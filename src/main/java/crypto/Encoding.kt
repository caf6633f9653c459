package crypto

import android.util.Base64

/** The wire form of keys, data and results between JavaScript and AlertCryptoModule: standard base64, unwrapped. */
fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

/** Reverses [encode]; throws IllegalArgumentException on text that is not base64. */
fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
