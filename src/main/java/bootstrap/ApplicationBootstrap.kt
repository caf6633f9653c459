package bootstrap

/** Process-wide set-up that runs once, before the application's base context is attached. */
object ApplicationBootstrap {
    @Volatile
    var initialized = false
        private set

    fun initialize() {
        initialized = true
    }
}
