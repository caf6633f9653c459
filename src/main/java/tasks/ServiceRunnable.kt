package tasks

import android.util.Log

/** A step of the location service's shutdown run later on the main thread, named by its [code]. */
class ServiceRunnable(private val code: Int) : Runnable {
    override fun run() {
        Log.d("BrinoVelLocation", "service step $code done")
    }
}
