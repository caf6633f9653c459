package auth

/** What the sign-in page's form data amounted to. */
sealed class FrameResult {
    /** The page sent no state, or state alone. */
    object NoData : FrameResult()

    data class Failure(val error: Throwable) : FrameResult()

    data class Success(val code: String, val idToken: String, val state: String, val user: String) : FrameResult()
}
