package app.convert

import app.tuples.KeyValuePair
import app.dratavan.InstallResult

object SpanParser {
    // Parses the span's start (group 1) and end (group 3) from the detail. An end of "*"
    // yields a null end. Returns null when the detail is null or does not match.
    fun parseSpan(detail: String?): KeyValuePair<Long, Long?>? {
        if (detail == null) return null
        val matcher = InstallResult.SPAN_PATTERN.match(detail) ?: return null
        // Only a literal "*" gives an open end; any other group 3 text is converted with toLong.
        val end = matcher.groupValues()[3].takeIf { it != "*" }?.toLong() // "*" means no end
        return KeyValuePair(matcher.groupValues()[1].toLong(), end)
    }
}
