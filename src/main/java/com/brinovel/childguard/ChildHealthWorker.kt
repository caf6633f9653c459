/*
 * Runs one JavaScript headless task for a WorkManager job and records how the run ended. doWork
 * waits under a time limit in awaitHealthTask, which moves to the UI thread to start the task on a
 * live React context, or after starting the React host. The lifecycle object is shared by these
 * steps: listener cleanups are registered with it, and no task starts once it is inactive.
 */
package com.brinovel.childguard

import analytics.Analytics
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import androidx.work.WorkerParameters
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import health.HealthLifecycle
import health.HealthStartMode
import health.InstanceListener
import health.TaskListener
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Periodic health probe for child devices, run by WorkManager.
 *
 * Runs the headless JS task (health check or location flush) through the React
 * host and records the outcome.
 */
class ChildHealthWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        const val WORK_NAME = "brinovel.child.health"
        const val TASK_NAME = "BrinoVelHealthCheck"
        private const val LOCATION_WORK_NAME = "brinovel.child.location-flush"
        const val LOCATION_TASK_NAME = "BrinoVelLocationFlush"
        private const val TAG = "brinovel-health"
        private const val KEY_TASK = "task"
        private const val MIN_INTERVAL_MINUTES = 15L
        /**
         * The JS task limit of 60 s sits below the 90 s worker limit, which leaves 30 s for the
         * React host to start first.
         */
        private const val TASK_TIMEOUT_MS = 60_000L
        private const val WORKER_TIMEOUT_MS = 90_000L

        /** Enqueues the location-flush run, expedited when asked. */
        fun markPendingEvents(context: Context, expedited: Boolean) {
            val request = OneTimeWorkRequestBuilder<ChildHealthWorker>()
                .setInputData(workDataOf(KEY_TASK to LOCATION_TASK_NAME))
                .apply { if (expedited) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) }
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(LOCATION_WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }

        /** Starts the periodic health check once, first after one interval; an already scheduled one is kept. */
        fun schedulePeriodic(context: Context) {
            val request = PeriodicWorkRequestBuilder<ChildHealthWorker>(MIN_INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setInitialDelay(MIN_INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setInputData(workDataOf(KEY_TASK to TASK_NAME))
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    val lifecycle = HealthLifecycle()
    /**
     * Any other value, including a missing key, selects the health check.
     */
    private val taskName: String =
        if (inputData.getString(KEY_TASK) == LOCATION_TASK_NAME) LOCATION_TASK_NAME
        else TASK_NAME

    suspend fun awaitHealthTask() {
        suspendCancellableCoroutine<Unit> { continuation ->
            val onDone: () -> Unit = {
                lifecycle.finish()
                if (continuation.isActive) continuation.resume(Unit)
            }

            // startHealthTask reads the React host and adds listeners, so it is posted to the UI
            // thread. The coroutine resumes only when onDone runs.
            UiThreadUtil.runOnUiThread { startHealthTask(onDone) }

            // Runs when the wait is cancelled, for example by the timeout in doWork; finish is
            // posted to the UI thread, where tasks are started.
            continuation.invokeOnCancellation {
                UiThreadUtil.runOnUiThread {
                    lifecycle.finish()
                }
            }
        }
    }

    fun runTask(context: ReactContext, onDone: () -> Unit) {
        if (!lifecycle.active.get()) {
            return
        }
        val taskContext = HeadlessJsTaskContext.getInstance(context)
        val listener = TaskListener(onDone)
        // The removal is registered before the listener is added, so the lifecycle holds a cleanup
        // for every listener this method adds.
        lifecycle.register { taskContext.removeTaskEventListener(listener) }
        taskContext.addTaskEventListener(listener)
        try {
            taskContext.startTask(
                HeadlessJsTaskConfig(
                    /* taskKey = */ taskName,
                    /* data = */ Arguments.createMap(),
                    /* timeout = */ TASK_TIMEOUT_MS,
                    /* allowedInForeground = */ true,
                ),
            )
        } catch (error: RuntimeException) {
            // If the task cannot start, onDone is called at once so the waiting coroutine resumes
            // instead of running into the timeout.
            onDone()
        }
    }

    /** Called on the UI thread. */
    fun startHealthTask(onDone: () -> Unit) {
        val application = applicationContext as? ReactApplication
        if (application == null) {
            onDone()
            return
        }
        val reactHost = application.reactHost
        val context = reactHost?.currentReactContext
        // Example: an active lifecycle with no current context but a host present gives
        // START_REACT_THEN_RUN; with no host at all the worker just finishes.
        val mode = when {
            !lifecycle.active.get() -> HealthStartMode.FINISH_WITHOUT_RUNNING
            context != null -> HealthStartMode.RUN_ON_EXISTING_CONTEXT
            reactHost != null -> HealthStartMode.START_REACT_THEN_RUN
            else -> HealthStartMode.FINISH_WITHOUT_RUNNING
        }
        when (mode) {
            HealthStartMode.RUN_ON_EXISTING_CONTEXT -> runTask(context!!, onDone)
            HealthStartMode.START_REACT_THEN_RUN -> {
                if (reactHost == null) {
                    onDone()
                    return
                }
                val listener = InstanceListener(reactHost, this, onDone)
                lifecycle.register { reactHost.removeReactInstanceEventListener(listener) }
                // The listener is added before start so it is in place when the host starts.
                reactHost.addReactInstanceEventListener(listener)
                reactHost.start()
            }
            HealthStartMode.FINISH_WITHOUT_RUNNING -> onDone()
        }
    }

    override suspend fun doWork(): Result {
        val startedAt = System.currentTimeMillis()
        // Stays cancelled if the wait throws, such as when the job is stopped, because the
        // assignment below is then skipped.
        var outcome = "cancelled"
        try {
            // withTimeoutOrNull returns Unit when the task finished and null after 90 s.
            val finished = withTimeoutOrNull(WORKER_TIMEOUT_MS) { awaitHealthTask() }
            outcome = if (finished != null) "ok" else "timeout"
        } finally {
            lifecycle.finish()
            val taskRequest =
                if (taskName == LOCATION_TASK_NAME) "flush" else "health_check"
            Analytics.record(
                applicationContext, "child.native_worker", taskRequest, outcome,
                if (outcome == "ok") "i" else "w", System.currentTimeMillis() - startedAt, 1,
            )
        }
        // The result is success for both ok and timeout runs, so a timeout shows only in the
        // recorded outcome.
        return Result.success()
    }
}
