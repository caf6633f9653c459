package activity

/** The session's transitions in the order they were delivered. */
class MotionLog(
    val transitions: MutableList<ActivityTransition> = ArrayList(),
    val truncatedBeforeMs: Long = 0L,
) {
    companion object {
        /** An owner is 1 to 128 letters, digits or any of `-_.:@`. */
        fun isValidOwner(owner: String): Boolean =
            owner.length in 1..128 && owner.all { it.isLetterOrDigit() || it in "-_.:@" }
    }
}
