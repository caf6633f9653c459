package health

import com.facebook.react.jstasks.HeadlessJsTaskEventListener

/** Calls [onDone] when the headless task finishes. */
class TaskListener(private val onDone: () -> Unit) : HeadlessJsTaskEventListener {
    override fun onHeadlessJsTaskStart(taskId: Int) {}

    override fun onHeadlessJsTaskFinish(taskId: Int) = onDone()
}
