/*
 * Hands out tasks derived from one shared TaskFuture kept in the app-wide TaskCache. Under the
 * cache lock, the first caller builds that future by transforming the cache's base task, stores it
 * in currentTask and registers a callback on it; later callers reuse the stored future. Every call
 * returns a new transformation of it.
 */
package app.convert

import android.content.Context
import app.AppServices
import app.cache.TaskCache
import app.concurrent.TaskFuture
import app.events.CallbackWrapper
import app.events.TaskFactory
import app.events.TaskUnwrapper
import app.functions.FunctionAdapter
import app.futures.TaskHandle
import app.futures.TaskSource
import app.futures.TaskUtils
import app.wrappers.FactoryWrapper

// Returns a task derived from the shared cached task; the cached task is created under
// the cache's lock on first use.
object SharedTaskProvider {
    fun getSharedTask(context: Context): TaskHandle {
        val taskSource: TaskCache = AppServices.shared.cache
        var task: TaskHandle?
        val task1: TaskFuture

        // Checking and setting currentTask under one lock means concurrent first calls build a
        // single shared task.
        synchronized(taskSource.lock) {
            var task2: TaskFuture? = taskSource.currentTask as TaskSource?
            if (task2 == null) {
                val dev = TaskFactory(context, null)

                task = TaskUtils.transform(
                    TaskSource.from(taskSource.baseTask as TaskFuture),
                    CallbackWrapper(29, FactoryWrapper(4, dev)),
                    ExecutorProvider.get()
                )
                taskSource.currentTask = task

                TaskUtils.addCallback(task, com.facebook.react.devsupport.x_2(taskSource, dev, context, 14), ExecutorProvider.get())
                task2 = TaskUtils.unwrap(task)
            }

            task1 = task2
        }

        return TaskUtils.transform(task1, FunctionAdapter(11, TaskUnwrapper(1)), ExecutorProvider.get())
    }
}
