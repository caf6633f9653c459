package integrity

/** Error-code names that AttestationModule reports, matched in a failure's message. */
object AttestationErrorCodes {
    /**
     * Play Integrity's documented error codes (IntegrityErrorCode). A name that another contains
     * comes after it, so the longest match is found first.
     */
    val PLAY_INTEGRITY: List<String> = listOf(
        "API_NOT_AVAILABLE",
        "PLAY_STORE_ACCOUNT_NOT_FOUND",
        "PLAY_STORE_VERSION_OUTDATED",
        "PLAY_STORE_NOT_FOUND",
        "PLAY_SERVICES_VERSION_OUTDATED",
        "PLAY_SERVICES_NOT_FOUND",
        "APP_NOT_INSTALLED",
        "APP_UID_MISMATCH",
        "NETWORK_ERROR",
        "TOO_MANY_REQUESTS",
        "CANNOT_BIND_TO_SERVICE",
        "NONCE_TOO_SHORT",
        "NONCE_TOO_LONG",
        "NONCE_IS_NOT_BASE64",
        "GOOGLE_SERVER_UNAVAILABLE",
        "CLOUD_PROJECT_NUMBER_IS_INVALID",
        "CLIENT_TRANSIENT_ERROR",
        "INTERNAL_ERROR",
    )
}
