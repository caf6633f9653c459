package app.findings.outbox

import android.content.Context
import app.convert.PictureCheckingStatus

internal class ConsentStore(context: Context) {

    /**
     * MODE_PRIVATE limits these preferences to this app.
     */
    private val prefs = context.getSharedPreferences("brinovel.media.consent", Context.MODE_PRIVATE)
    private val lock = Any()

    internal fun readState(): ConsentState = synchronized(lock) {
        // One snapshot of all keys. A missing key, or one stored with another type, reads as off,
        // 0, -1 or 0L.
        val all = prefs.all
        ConsentState(
            parentEnabled = all["parent_enabled"] as? Boolean ?: false,
            childAcknowledged = all["child_acknowledged"] as? Boolean ?: false,
            agreedDisclosure = all["disclosure_version"] as? Int ?: 0,
            kinds = MediaScanKinds(
                photos = all["check_photos"] as? Boolean ?: false,
                video = all["check_videos"] as? Boolean ?: false,
            ),
            instructionVersion = all["instruction_version"] as? Int ?: -1,
            instructionAtMillis = all["instruction_at"] as? Long ?: 0L,
        )
    }

    /**
     * Turns checking off, clears the acknowledgement and the chosen kinds, and
     * records when that was decided.
     */
    internal fun clearConsent(decidedAtMillis: Long) {
        // Every field goes in one edit, so readers see them change together. apply() writes to
        // disk asynchronously. decided_at is not read back by readState.
        prefs.edit()
            .putBoolean("parent_enabled", false)
            .putBoolean("child_acknowledged", false)
            .putInt("disclosure_version", 0)
            .putBoolean("check_photos", false)
            .putBoolean("check_videos", false)
            .putInt("instruction_version", -1)
            .putLong("instruction_at", 0L)
            .putLong("decided_at", decidedAtMillis)
            .apply()
    }

    /** Which kinds of file are set to be checked. */
    internal fun mediaChoices(): MediaScanKinds =
        MediaScanKinds(
            photos = prefs.getBoolean("check_photos", false),
            video = prefs.getBoolean("check_videos", false),
        )

    /** The enrollment this scan belongs to, or null before one has been recorded. */
    internal fun enrollmentId(): String? = prefs.getString("enrollment_id", null)

    /** Whether `enrollmentId` is the enrollment this device is currently enrolled against. */
    internal fun matchesEnrollment(enrollmentId: String): Boolean = synchronized(lock) {
        val stored = prefs.getString("enrollment_id", null)
        // A null or empty stored id never matches, even when the argument is empty too.
        stored != null && stored.isNotEmpty() && stored == enrollmentId
    }

    /** True when the stored state, as of [nowMillis], has nothing to describe. */
    internal fun isCheckingActive(nowMillis: Long): Boolean =
        PictureCheckingStatus.describe(readState(), nowMillis) == null
}

/** Describes the stored consent state as of the current time. */
internal fun describePictureCheckingState(
    store: ConsentStore,
): String? {
    val nowMillis = System.currentTimeMillis()
    val state = store.readState()
    return PictureCheckingStatus.describe(state, nowMillis)
}
