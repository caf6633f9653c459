package timing

object Durations {
    /** [seconds] as milliseconds. */
    fun toMillis(seconds: Long): Long = seconds * 1000L
}
