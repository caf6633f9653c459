package tracker

/** What a start of the location service does: stop it, leave it as it is, or start serving. */
enum class StartDecision { STOP, NOOP, START }
