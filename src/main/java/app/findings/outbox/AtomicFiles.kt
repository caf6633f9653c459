package app.findings.outbox

import java.io.File
import java.io.IOException

/** What [AtomicFiles.recover] found beside a file. */
enum class RecoveryResult {
    /** No interrupted write was left behind. */
    CLEAN,

    /** An interrupted write was settled: the last committed file is in place. */
    RECOVERED,

    /** An interrupted write could not be settled; the file's contents are unknown. */
    UNRECOVERED,
}

/**
 * Replaces files through a `.bak` sibling so that an interrupted write always leaves the last
 * committed file, or its backup, which [recover] puts back.
 */
object AtomicFiles {

    /** Puts the fully written [temp] in [target]'s place; throws when that cannot be done. */
    @Throws(IOException::class)
    fun replace(temp: File, target: File) {
        val backup = backupOf(target)
        // The committed file is kept as the backup until the new one is in place.
        if (target.exists() && !backup.exists() && !target.renameTo(backup)) {
            throw IOException("could not set aside ${target.name}")
        }
        if (!temp.renameTo(target)) {
            // The committed file goes back, so nothing but the new contents was lost.
            if (!target.exists()) backup.renameTo(target)
            throw IOException("could not move the new ${target.name} into place")
        }
        backup.delete()
    }

    /** Settles what an interrupted [replace] of [target] left behind. */
    fun recover(target: File): RecoveryResult {
        val backup = backupOf(target)
        // A leftover temp file is an uncommitted write: it never replaces anything.
        File(target.parentFile, target.name + ".tmp").delete()
        if (!backup.exists()) return RecoveryResult.CLEAN
        // With the new file in place the backup is stale; without it the backup is the last
        // committed file.
        val settled = if (target.exists()) backup.delete() else backup.renameTo(target)
        return if (settled) RecoveryResult.RECOVERED else RecoveryResult.UNRECOVERED
    }

    private fun backupOf(target: File) = File(target.parentFile, target.name + ".bak")
}
