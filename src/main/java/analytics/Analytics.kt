package analytics

import android.content.Context
import org.json.JSONObject
import java.io.File

/** The app's local analytics store: one JSON record a line in app-private storage; nothing is sent. */
object Analytics {
    fun file(context: Context) = File(context.filesDir, "analytics/events.jsonl")

    fun record(
        context: Context,
        event: String,
        task: String,
        outcome: String,
        level: String,
        durationMs: Long,
        count: Int,
    ) = synchronized(this) {
        val record = JSONObject()
            .put("at", System.currentTimeMillis())
            .put("event", event)
            .put("task", task)
            .put("outcome", outcome)
            .put("level", level)
            .put("duration_ms", durationMs)
            .put("count", count)
        val target = file(context)
        target.parentFile?.mkdirs()
        target.appendText(record.toString() + "\n")
    }
}
