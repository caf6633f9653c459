/*
 * Holds one Handler on the main looper, created on first use.
 */
package threading

import android.os.Handler
import android.os.Looper

object MainThread {
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
}
