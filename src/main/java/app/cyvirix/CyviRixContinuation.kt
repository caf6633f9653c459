/*
 * Runs the stages of a React Native host's startup and reload task chain as one TaskContinuation,
 * with step choosing the stage. Step 0 logs and passes through the result of a reload, and step 1
 * builds a ReactInstance from the JSBundleLoader produced earlier. Step 2 gets that loader either
 * by downloading from the dev server or from the host. Step 3 and the default step handle a
 * predecessor that may have faulted, and step 4 delegates to h.e(). Steps 1 and 2 need the
 * previous task's result and throw IllegalStateException when it is null.
 */
package app.cyvirix

import android.os.Trace
import app.bridge.ScriptLoadCallback
import app.crossprocess.BundleCallback
import app.crossprocess.BundleDownloader
import app.bundles.BundleSource
import app.call.HttpCall
import app.client.HttpClient
import app.crossprocess.BundleResult
import app.devserver.BundleUrlBuilder
import app.download.DownloadInfo
import app.events.PixelRange
import app.http.RequestBuilder
import app.logging.LogUtil
import app.results.ResultHolder
import app.tasks.TaskContinuation
import app.tasks.TaskErrorHandler
import app.tasks.TaskExecutors
import app.tasks.TaskState
import app.util.Logger2
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.devsupport.DevSupportManagerBase
import com.facebook.react.devsupport.InspectorFlags
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.ReactHostInspectorTarget
import com.facebook.react.runtime.ReactInstance
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

// Continuation used by ReactHostImpl's task chain; [step] selects which stage it runs.
class CyviRixContinuation(val host: ReactHostImpl, val step: Int) : TaskContinuation {
    override fun execute(task: TaskState): Any? {
        ReactHostImpl.A
        val h = host
        when (step) {
            0 -> return onReloadTaskFinished(h, task)
            1 -> {
                val loadJSBundleResult = task.getResult() ?: throw IllegalStateException("Required value was null.")
                return getOrCreateReactInstanceTask(loadJSBundleResult, h)
            }
            2 -> {
                val shouldLoadFromDevServerResult = task.getResult() ?: throw IllegalStateException("Required value was null.")
                return getOrCreateJsBundleLoader(shouldLoadFromDevServerResult, h)
            }
            3 -> return getOrCreateStartTask(h, task)
            4 -> return h.e()
            else -> return getOrCreateReloadTask(h, task)
        }
    }

    private fun onReloadTaskFinished(h: ReactHostImpl, task: TaskState): TaskState {
        ReactHostImpl.A
        // A fault and a cancellation are only logged, and the task is returned unchanged either
        // way.
        if (task.isFaulted()) {
            val e = task.getError() ?: throw IllegalStateException("Required value was null.")
            h.i(
                "getOrCreateReloadTask()",
                "Error during reload. ReactInstance task faulted. Fault reason: " + e.message +
                    ". Reload reason: BridgelessDevSupportManager.handleReloadJS()",
                task.getError()
            )
        }
        if (task.isCancelled()) {
            h.i(
                "getOrCreateReloadTask()",
                "Error during reload. ReactInstance task cancelled. Reload reason: BridgelessDevSupportManager.handleReloadJS()",
                null
            )
        }
        h.h("getOrCreateReloadTask()", "Resetting reload task ref")
        // Stage 1 records h.y != null in its result, so clearing it here changes what a later
        // stage-1 run reports.
        h.y = null
        return task
    }

    private fun getOrCreateReactInstanceTask(loadJSBundleResult: Any, h: ReactHostImpl): UnitObject? {
        ReactHostImpl.A
        val jsBundleLoader = loadJSBundleResult as JSBundleLoader
        val reactContextManager = h.m
        val devSupportManager = h.h
        val reactContextResult = reactContextManager.get(HostFactory(h, 2)) as ServiceState
        reactContextResult.setJSExceptionHandler(devSupportManager)
        h.h("getOrCreateReactInstanceTask()", "Creating ReactInstance")
        ReactInstance.h
        // The inspector target is created only when Fusebox is enabled and none exists yet; later
        // instances reuse it.
        if (h.w == null && InspectorFlags.getFuseboxEnabled()) {
            h.w = ReactHostInspectorTarget(h)
        }
        val reactInstance = ReactInstance(reactContextResult, h.b, h.c, devSupportManager, HostFactory(h, 1), h.g, h.w)
        h.l = reactInstance
        // The listener holds the instance only weakly. The contains check stops an equal listener
        // from being added twice when this stage runs again.
        val listener = HostListener(h, WeakReference(reactInstance))
        h.s = listener
        val listeners = h.i.a
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
        reactInstance.e.nativeModulesQueueThread.runOnQueue(PixelRange(9, reactInstance))
        h.h("getOrCreateReactInstanceTask()", "Loading JS Bundle")
        // Trace.endSection below closes the section opened here, so the two must stay paired
        // around loadScript.
        Logger2.beginSection("ReactInstance.loadJSBundle")
        jsBundleLoader.loadScript(ScriptLoadCallback(8, reactInstance))
        Trace.endSection()
        h.h("getOrCreateReactInstanceTask()", "Calling DevSupportManagerBase.onNewReactContextCreated(reactContext)")
        devSupportManager.onNewReactContextCreated(reactContextResult)
        reactContextResult.runOnJSQueueThread(ScanItem(0))
        // The last argument is true when h.y is set at the moment the instance is built.
        return UnitObject(reactInstance, reactContextResult, h.y != null)
    }

    private fun getOrCreateJsBundleLoader(shouldLoadFromDevServerResult: Any, h: ReactHostImpl): TaskState {
        ReactHostImpl.A
        // The previous result is cast to Boolean. True takes the dev-server download path; false
        // returns the host's own loader without network work.
        return if (shouldLoadFromDevServerResult as Boolean) {
            h.g("loadJSBundleFromMetro()")
            // holder is shared with the load listener, and its task is what the download branch
            // returns.
            val holder = ResultHolder(8)
            val devSupportManager = h.h as DevSupportManagerBase
            val urlBuilder = devSupportManager.h
            val bundleName = devSupportManager.c ?: throw IllegalStateException("Required value was null.")
            val bundleUrl = BundleUrlBuilder.createBundleUrl(
                urlBuilder, bundleName, (urlBuilder.settings as BundleSource).getServerHost(), 24
            )
            val loadListener = AccessLevel(h, bundleUrl, devSupportManager, holder)
            ReactMarker.logMarker(ReactMarkerConstants.DOWNLOAD_START)
            // A malformed URL is only logged. The loading message and the flag are skipped, but a
            // request is still built from the same string.
            val url = try {
                URL(bundleUrl)
            } catch (e: MalformedURLException) {
                LogUtil.error("ReactNative", "Bundle url format is invalid. \n\n$e")
                null
            }
            if (url != null) {
                // URL.getPort gives -1 when the URL names no port, so an http URL without one
                // shows port 80 from getDefaultPort.
                val port = if (url.port != -1) url.port else url.defaultPort
                val loadingView = devSupportManager.d
                if (loadingView != null) {
                    // The message is shown only when a loading view exists, and it is posted to
                    // the UI thread because views must be touched there.
                    val message = devSupportManager.a.getString(2131820609, url.host + ":" + port)
                    UiThreadUtil.runOnUiThread(com.facebook.react.devsupport.f_2(loadingView, 2, message))
                }
                devSupportManager.t = true
            }
            val downloadInfo = DownloadInfo()
            val downloadCallback = com.facebook.react.devsupport.x_2(devSupportManager, downloadInfo, loadListener, 0)
            val outputFile = devSupportManager.o
            val requestBuilder = RequestBuilder(12)
            val downloader = urlBuilder.downloader as BundleDownloader
            requestBuilder.url(bundleUrl)
            // The callback gets the downloader, the output file and the DownloadInfo also held by
            // downloadCallback.
            requestBuilder.addHeader("Accept", "multipart/mixed")
            val request = requestBuilder.build()
            val client = downloader.client as HttpClient
            val call = HttpCall(client, request, false)
            // The call is stored on the downloader before it is enqueued, replacing any earlier
            // one.
            downloader.currentCall = call
            call.enqueue(BundleCallback(downloader, downloadCallback, outputFile, downloadInfo))
            holder.task as TaskState
        } else {
            TaskState.EMPTY
            // The host's configured jsBundleLoader is wrapped through BundleResult.of.
            BundleResult.of(h.b.jsBundleLoader)
        }
    }

    private fun getOrCreateStartTask(h: ReactHostImpl, loadReactNativeSoFilesResult: TaskState): TaskState? {
        ReactHostImpl.A
        val executor = TaskExecutors.DEFAULT_EXECUTOR
        // On a fault, the error goes to one of two handlers chosen by h.g. The task from h.d is
        // then continued with a TaskErrorHandler that carries the same error.
        return if (loadReactNativeSoFilesResult.isFaulted()) {
            val e = loadReactNativeSoFilesResult.getError() ?: throw IllegalStateException("Required value was null.")
            if (h.g) {
                h.h.handleException(e)
            } else {
                h.b.handleInstanceException(e)
            }
            h.d("getOrCreateStartTask() failure: " + e.message, e)
                .continueWith(TaskErrorHandler(2, e), executor)
        } else {
            // On success, the same task is continued with StartContinuation on the default
            // executor.
            loadReactNativeSoFilesResult.continueWith(StartContinuation(1), executor)
        }
    }

    private fun getOrCreateReloadTask(h: ReactHostImpl, destroyResult: TaskState): TaskState? {
        ReactHostImpl.A
        // Errors are routed as in the start stage, but the task from h.d is returned without a
        // further continuation. A destroy task that did not fault is passed through as is.
        return if (destroyResult.isFaulted()) {
            val e = destroyResult.getError() ?: throw IllegalStateException("Required value was null.")
            if (h.g) {
                h.h.handleException(e)
            } else {
                h.b.handleInstanceException(e)
            }
            h.d("Reload failed", e)
        } else {
            destroyResult
        }
    }

}
