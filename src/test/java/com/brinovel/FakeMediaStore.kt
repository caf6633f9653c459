/*
 * Stands in for the system media provider in tests. add writes a row into an in-memory SQLite
 * table and the item's bytes into a cache file named by the row id, then returns a
 * MediaStore-style URI ending in that id. query, getType, openFile and delete all recover the id
 * from the URI's last segment. Items in denied can still be queried but refuse openFile, so a test
 * can tell a missing item from an unreadable one.
 */
package com.brinovel

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * The device's media library for tests (Robolectric has no MediaProvider): rows in an SQLite table
 * queried with the caller's own selection and order, and each row's bytes served by openFile.
 */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    /** Items whose reads this app is not permitted. */
    val denied = HashSet<Long>()
    /**
     * One file per item, named by its row id, under the app's cache directory.
     */
    private val dir get() = File(context!!.cacheDir, "media")

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, so each provider instance starts with an empty
        // library.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, date_modified INTEGER, mime_type TEXT, _display_name TEXT, _size INTEGER)")
        return true
    }

    /** Adds an item and answers its content URI. */
    fun add(modifiedSeconds: Long, mime: String, bytes: ByteArray, name: String? = null, volume: String = "external"): Uri {
        // insert returns the new row id, which becomes both the file name and the URI's last
        // segment.
        val id = db.insert("files", null, ContentValues().apply {
            put("date_modified", modifiedSeconds)
            put("mime_type", mime)
            put("_display_name", name)
            put("_size", bytes.size)
        })
        dir.mkdirs()
        File(dir, id.toString()).writeBytes(bytes)
        // Video types get a video URI and every other type an image URI on the given volume; the
        // outbox test passes "internal".
        val base = if (mime.startsWith("video/")) MediaStore.Video.Media.getContentUri(volume)
        else MediaStore.Images.Media.getContentUri(volume)
        return Uri.withAppendedPath(base, id.toString())
    }

    private fun idOf(uri: Uri) = uri.lastPathSegment?.toLongOrNull()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // A URI without a numeric last segment is a collection query, run with the caller's
        // selection and sort. An item URI ignores them and selects its one row.
        val id = idOf(uri) ?: return db.query("files", projection, selection, args, null, null, sort)
        return db.query("files", projection, "_id = ?", arrayOf(id.toString()), null, null, null)
    }

    override fun getType(uri: Uri): String? =
        db.rawQuery("SELECT mime_type FROM files WHERE _id = ?", arrayOf(idOf(uri).toString())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Checked before opening, so a denied item fails even though its bytes are on disk.
        if (idOf(uri) in denied) throw SecurityException("not permitted")
        return ParcelFileDescriptor.open(File(dir, idOf(uri).toString()), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        // Removes the bytes as well as the row and answers the number of rows removed, which is 0
        // for an unknown id.
        File(dir, idOf(uri).toString()).delete()
        return db.delete("files", "_id = ?", arrayOf(idOf(uri).toString()))
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Grants picture checking: consent given, photos and videos chosen, as JavaScript's setup stores it. */
fun consentToPictureChecking(context: android.content.Context, photos: Boolean = true, parent: Boolean = true) {
    // Commits at once, so the consent is in place before the test's next step reads it. Only
    // photos and parent vary; the acknowledgement and the version stamps are fixed.
    context.getSharedPreferences("brinovel.media.consent", android.content.Context.MODE_PRIVATE).edit()
        .putBoolean("parent_enabled", parent)
        .putBoolean("child_acknowledged", true)
        .putInt("disclosure_version", 1)
        .putBoolean("check_photos", photos)
        .putBoolean("check_videos", true)
        .putInt("instruction_version", 1)
        .putLong("instruction_at", 0L)
        .commit()
}
