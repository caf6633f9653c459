/*
 * Receives form values from JavaScript as "|"-joined key=value parts and reports one FrameResult:
 * NoData without state or any other value, Failure on a state mismatch, otherwise Success with
 * missing fields as empty strings.
 */
package auth

import android.webkit.JavascriptInterface

class FormDataBridge(val expectedState: String?, val callback: (FrameResult) -> Unit) {
    @JavascriptInterface
    fun processFormData(formData: String) {
        val parts = formData.split("|")
        // Keys match by prefix and the first match wins; a part without "=" yields itself, e.g.
        // "code" gives "code".
        val idToken = parts.firstOrNull {
            it.startsWith("id_token")
        }?.let { it.substringAfter("=", it) }
        val code = parts.firstOrNull {
            it.startsWith("code")
        }?.let { it.substringAfter("=", it) }
        val state = parts.firstOrNull {
            it.startsWith("state")
        }?.let { it.substringAfter("=", it) }
        val user = parts.firstOrNull {
            it.startsWith("user")
        }?.let { it.substringAfter("=", it) }

        if (state == null || (idToken == null && code == null && user == null)) {
            callback(FrameResult.NoData)
            return
        }

        if (state != expectedState) {
            callback(FrameResult.Failure(error = IllegalArgumentException("state does not match")))
            return
        }

        callback(FrameResult.Success(code ?: "", idToken ?: "", state, user ?: ""))
    }
}
