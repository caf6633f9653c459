/*
 * Writes the enrollment id and the time as two UTF-8 lines to a temp file, syncs it, then swaps it
 * in with AtomicFiles.replace. Returns false on IO or security failure, logging only the IO case.
 */
package app.findings.outbox

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Records a revocation of an enrollment and its time, written through a synced temp file. */
class RevocationRecorder(private val file: File) {

    fun record(atMillis: Long, enrollmentId: String): Boolean {
        return try {
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, "${file.name}.tmp")
            FileOutputStream(temp).use { out ->
                out.write("$enrollmentId\n$atMillis".toByteArray(Charsets.UTF_8))
                out.flush()
                // The sync puts the temp file's bytes on the device before it replaces the record.
                out.fd.sync()
            }
            AtomicFiles.replace(temp, file)
            true
        } catch (_: IOException) {
            Log.w("HearthMapScan", "a revocation could not be recorded before it started")
            false
        } catch (_: SecurityException) {
            false
        }
    }
}
