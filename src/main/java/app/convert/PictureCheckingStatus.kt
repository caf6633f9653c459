package app.convert

import app.findings.outbox.ConsentState

/** Says, in plain words, why picture checking is not active. */
object PictureCheckingStatus {

    /**
     * Null while checking is active as of [nowMillis]; otherwise the first reason it is not. An
     * instruction dated after [nowMillis] has not taken effect yet.
     */
    fun describe(state: ConsentState, nowMillis: Long): String? = when {
        !state.parentEnabled -> "A parent has not turned picture checking on."
        !state.childAcknowledged -> "Picture checking has not been acknowledged on this phone yet."
        state.agreedDisclosure <= 0 -> "The picture checking notice has not been agreed to."
        !state.kinds.photos && !state.kinds.video -> "Neither pictures nor videos are set to be checked."
        state.instructionVersion < 0 -> "No picture checking instruction has been received."
        state.instructionAtMillis > nowMillis -> "The picture checking instruction has not taken effect yet."
        else -> null
    }
}
