package health

import java.util.concurrent.atomic.AtomicBoolean

/** One health run's lifecycle: the cleanups its steps register, run once when it finishes. */
class HealthLifecycle {
    val active = AtomicBoolean(true)
    private val cleanups = ArrayList<() -> Unit>()

    fun register(cleanup: () -> Unit) = synchronized(cleanups) { cleanups.add(cleanup) }

    /** Turns inactive and runs every registered cleanup once; later calls do nothing. */
    fun finish() {
        if (!active.getAndSet(false)) return
        val pending = synchronized(cleanups) { cleanups.toList().also { cleanups.clear() } }
        pending.forEach { it() }
    }
}
