package tracker

import timing.Durations

/** The stored tracker state: whether tracking is on and at what interval, its epoch, the service's state. */
class TrackerState(
    val config: Config,
    var epoch: Long,
    var serviceState: ServiceState,
) {
    /** Tracking as configured: on or off, and the fix interval in seconds. */
    data class Config(val isEnabled: Boolean, val interval: Long)

    val intervalMs: Long get() = Durations.toMillis(config.interval)

    /**
     * Decides a start that names [servedEpochRaw] (-1 for a restore) while the service serves
     * [trailEpoch] (-1 for none), and records the service state that follows. A start for an older
     * epoch than the stored one, or with tracking disabled, stops; one for the epoch already served
     * does nothing; a restore goes ahead only when [restorable].
     */
    fun decide(servedEpochRaw: Long, trailEpoch: Long, restorable: Boolean): StartDecision {
        val decision = when {
            !config.isEnabled -> StartDecision.STOP
            servedEpochRaw < 0 && !restorable -> StartDecision.STOP
            servedEpochRaw in 0 until epoch -> StartDecision.STOP
            (if (servedEpochRaw < 0) epoch else servedEpochRaw) == trailEpoch -> StartDecision.NOOP
            else -> StartDecision.START
        }
        if (decision == StartDecision.START) {
            if (servedEpochRaw > epoch) epoch = servedEpochRaw
            serviceState = ServiceState.FOREGROUND_SERVICE
        } else if (decision == StartDecision.STOP) {
            serviceState = if (config.isEnabled) ServiceState.IDLE else ServiceState.OFF
        }
        return decision
    }

    companion object {
        /** An error name cut to 64 characters, so a stored error stays small. */
        fun boundedError(name: String): String = name.take(64).ifEmpty { "error" }
    }
}
