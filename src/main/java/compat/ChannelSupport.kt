package compat

import android.os.Build

object ChannelSupport {
    /** Notification channels exist from Android O; throws before one is made on an older release. */
    fun prepare() {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { "notification channels need Android O" }
    }
}
