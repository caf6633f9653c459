package health

import com.brinovel.childguard.ChildHealthWorker
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext

/** Once the started host has a React context, stops listening and runs the worker's task on it. */
class InstanceListener(
    private val reactHost: ReactHost,
    private val worker: ChildHealthWorker,
    private val onDone: () -> Unit,
) : ReactInstanceEventListener {
    override fun onReactContextInitialized(context: ReactContext) {
        reactHost.removeReactInstanceEventListener(this)
        worker.runTask(context, onDone)
    }
}
