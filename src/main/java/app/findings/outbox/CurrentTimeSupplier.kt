package app.findings.outbox

// Function reference to System.currentTimeMillis.
object CurrentTimeSupplier : () -> Long {
    /**
     * Wall-clock milliseconds since the epoch; the value jumps if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
