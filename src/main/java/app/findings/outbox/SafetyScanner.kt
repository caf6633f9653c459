package app.findings.outbox

import android.content.Context
import android.os.SystemClock
import com.facebook.react.devsupport.x_2
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Checks what is on this phone.
 *
 * Before anything is looked at, it asks in turn whether checking is allowed at
 * all, whether pictures or videos were chosen, whether the classifier is ready
 * and whether the preflight check lets it go ahead. The first refusal is the
 * answer, and it is said plainly.
 *
 * Only then is anything on this phone looked at, one item at a time, within a
 * budget for the run.
 *
 * It can be stopped at any point, and when it stops it simply stops. Nothing is
 * reported as clean that was never checked.
 */
class SafetyScanner(
    val context: Context,
    val networkState: Classifier,
    val seenPictures: FingerprintCache,
    /**
     * Where each kind of media was reached the last time somebody looked.
     *
     * Null disables that bookkeeping.
     */
    val scanCache: ModelIndex?,
    val decodePictureAt: PictureDecodeCall,
    val preflightCheck: MediaSafetyCall,
) {
    /** The monotonic clock the run's deadline is measured against. */
    val clock: () -> Long = { SystemClock.elapsedRealtime() }

    /**
     * Read once per item by the scan loop, so setting it takes effect between items, never partway
     * through checking one.
     */
    val stopped = AtomicBoolean(false)

    val isStopped: () -> Boolean = { stopped.get() }

    /**
     * Looks at [items] and reports what happened. The grant [allowed] is the
     * state at the moment this runs; [scope] says which library kinds are
     * wanted; [scanStartedMillis] anchors the run's deadline.
     */
    fun scan(
        allowed: GrantLevel,
        scope: MediaScanKinds,
        scanStartedMillis: Long,
        items: SelectedMediaRecord,
    ): ScanPass {
        val wantVideos = scope.videos
        val wantPictures = scope.photos
        // Cleared at the start of every run, so a stop set before this call does not carry over
        // into it.
        stopped.set(false)
        // The refusals below are asked in a fixed order. Each returns with nothing looked at and
        // finished false, and the first that applies gives the message.
        if (!allowed.allowsScanning()) {
            return ScanPass(
                looked = 0,
                skipped = emptyMap(),
                findings = emptyList(),
                finished = false,
                unavailable = ScanMessages.whyNotAllowed(allowed, items.items.size),
            )
        }
        if (!wantPictures && !wantVideos) {
            return ScanPass(
                looked = 0,
                skipped = emptyMap(),
                findings = emptyList(),
                finished = false,
                unavailable = "Neither pictures nor videos were chosen, so nothing on this phone is being checked.",
            )
        }
        if (!networkState.isReady()) {
            return ScanPass(
                looked = 0,
                skipped = emptyMap(),
                findings = emptyList(),
                finished = false,
                unavailable = "The picture checker is not ready yet, so nothing on this phone is being checked.",
            )
        }
        preflightCheck.invoke()?.let { members ->
            return ScanPass(
                looked = 0,
                skipped = emptyMap(),
                findings = emptyList(),
                finished = false,
                unavailable = members,
            )
        }

        val catches = ArrayList<MediaFinding>()
        val progress = x_2(isStopped, scanCache, clock)
        val check: (MediaItem) -> ScanResult? = { item ->
            checkItem(item, scanStartedMillis, catches)
        }

        val skipped = HashMap<String, Int>()
        var budgetSpoken: String? = null
        // The deadline is 90 seconds after scanStartedMillis, not after this call, so any time
        // spent before scan counts against it.
        val deadline = scanStartedMillis + 90_000L
        // Any message recorded here leaves the run unfinished, even when the walk reaches its end.
        val followItemProgress: (String) -> Unit = { message -> budgetSpoken = message }

        val kinds = buildList {
            if (wantPictures) add("photo")
            if (wantVideos) add("video")
        }
        var walkKinds: List<String> = kinds
        if (scanCache != null) {
            // With both kinds wanted, the kind walked first alternates from run
            // to run.
            if (kinds.size >= 2) {
                // For example, if the last run walked "photo" first, this run walks "video" first
                // and records that.
                if (walkKinds.first() == scanCache.firstKind) {
                    walkKinds = walkKinds.reversed()
                }
                scanCache.firstKind = walkKinds.first()
            }
        }
        // Items are produced only as next() is called, so returning early leaves the rest of the
        // library unwalked.
        val outcomes = iterator<MediaItem> {
            walkMedia(walkKinds, progress, followItemProgress)
        }

        var started = 0
        var looked = 0
        var reserved = 0L
        while (outcomes.hasNext()) {
            val item = outcomes.next()
            // This is tested after next() has produced an item, and that item is then not checked.
            if (stopped.get()) {
                return ScanPass(
                    looked = looked,
                    skipped = skipped,
                    findings = catches,
                    finished = false,
                    unavailable = "Checking was stopped before it finished.",
                )
            }
            // The preflight is re-asked per item, not per run.
            preflightCheck.invoke()?.let { members ->
                return ScanPass(
                    looked = looked,
                    skipped = skipped,
                    findings = catches,
                    finished = false,
                    unavailable = members,
                )
            }
            // The run's budget: items looked at, items started, bytes started,
            // and the deadline.
            if (looked < 60 && started < 400 && reserved < 2_147_483_648L &&
                progress.d.invoke() < deadline
            ) {
                // The budget is tested before this item's size is added, so the last item started
                // may take the byte total past 2 GiB (2_147_483_648 bytes). A negative size counts
                // as zero. Skipped items still count as started.
                started++
                reserved += maxOf(0L, item.sizeBytes)
                val position = item.position
                // The position is saved before the item is checked, once per item.
                if (position != null && scanCache != null) {
                    scanCache.reached[item.kind] = position
                    scanCache.save()
                }
                val reason = check(item)
                // A null reason means the item was looked at. Any other reason counts it as
                // skipped under that reason.
                if (reason == null) {
                    looked++
                } else {
                    skipped.merge(reason.name, 1) { old, one -> old + one }
                }
                continue
            }
            // The item that hit the budget is counted once as BUDGET, and no item after it is
            // fetched.
            skipped.merge(ScanResult.BUDGET.name, 1) { old, one -> old + one }
            return ScanPass(
                looked = looked,
                skipped = skipped,
                findings = catches,
                finished = false,
                unavailable = budgetSpoken,
            )
        }

        val message = budgetSpoken
        return if (message != null) {
            ScanPass(
                looked = looked,
                skipped = skipped,
                findings = catches,
                finished = false,
                unavailable = message,
            )
        } else {
            ScanPass(
                looked = looked,
                skipped = skipped,
                findings = catches,
                finished = true,
                unavailable = null,
            )
        }
    }
}
