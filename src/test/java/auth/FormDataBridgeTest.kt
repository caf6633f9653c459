/*
 * Checks how FormDataBridge turns "|"-separated form data into a result: a code whose state
 * matches the expected one succeeds, a mismatched or absent expected state fails, and data lacking
 * code or state gives NoData.
 */
package auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FormDataBridgeTest {
    /**
     * The !! fails the test if processFormData never called back.
     */
    private fun post(expected: String?, formData: String): FrameResult {
        var result: FrameResult? = null
        FormDataBridge(expected) { result = it }.processFormData(formData)
        return result!!
    }

    @Test
    fun aMatchingStateGivesTheCode() {
        assertEquals(FrameResult.Success("abc", "", "s1", ""), post("s1", "code=abc|state=s1"))
    }

    @Test
    fun stateRules() {
        assertTrue(post("s1", "code=abc|state=s2") is FrameResult.Failure)
        assertTrue(post(null, "code=abc|state=s1") is FrameResult.Failure)
        assertEquals(FrameResult.NoData, post("s1", "code=abc"))
        assertEquals(FrameResult.NoData, post("s1", "state=s1"))
    }
}
