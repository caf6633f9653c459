package app.findings.outbox

import kotlin.jvm.internal.FunctionReferenceImpl

// Function reference to System.currentTimeMillis.
object CurrentTimeSupplier :
    FunctionReferenceImpl(0, System::class.java, "currentTimeMillis", "currentTimeMillis()J", 0),
    () -> Long {
    /**
     * Wall-clock milliseconds since the epoch; the value jumps if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
