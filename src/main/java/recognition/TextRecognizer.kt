package recognition

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/** Reads text in pictures through ML Kit's on-device Latin text recognizer. */
object TextRecognizer {

    /** One block of recognized text and its lines. */
    data class Block(val text: String, val lines: List<String>)

    /** The whole text, how long recognition took, and its blocks in reading order. */
    data class Result(val text: String, val millis: Long, val blocks: List<Block>)

    private val client by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    /** Decodes the picture at [uri]; null when it is not a picture. */
    fun loadBitmap(context: Context, uri: Uri): Bitmap? =
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    /** Recognizes the text in [bitmap]; blocks the calling (worker) thread until done. */
    fun recognize(bitmap: Bitmap): Result {
        val started = SystemClock.elapsedRealtime()
        val text = Tasks.await(client.process(InputImage.fromBitmap(bitmap, 0)))
        val blocks = text.textBlocks.map { block -> Block(block.text, block.lines.map { it.text }) }
        return Result(text.text, SystemClock.elapsedRealtime() - started, blocks)
    }
}
