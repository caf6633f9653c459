package activity

/** One recorded transition: when (wall-clock ms), which activity, and "enter" or "exit". */
data class ActivityTransition(val timestampMs: Long, val activity: String, val kind: String)
