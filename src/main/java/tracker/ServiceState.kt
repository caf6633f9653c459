package tracker

/** Where the location service stands, as stored with the tracker state. */
enum class ServiceState { OFF, IDLE, STARTING, FOREGROUND_SERVICE }
