/*
 * Wraps one of eleven boolean actions in a Runnable, and kind picks which one run applies to
 * target. These include reloading or recreating a React context, toggling recorder silence or
 * audio mute, adding or removing an overlay view, registering an idle frame callback, enabling
 * camera resume or camera-control activity, or passing flag to static helpers. run casts target to
 * the type its kind expects, so a mismatched pair fails with ClassCastException. Any kind outside
 * 0..9 takes the camera-control branch.
 */
package runtime.dispatch

import android.app.Activity
import android.provider.Settings
import android.view.WindowManager
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.devsupport.B_2
import com.facebook.react.devsupport.a0_2
import com.facebook.react.modules.core.JavaTimerManager
import com.facebook.react.modules.statusbar.StatusBarModule
import com.swmansion.reanimated.keyboard.WindowsInsetsManager
import com.swmansion.rnscreens.ScreenFragment
import com.swmansion.rnscreens.ScreenWindowTraits
import androidx.core.view.D0_2
import media.MediaRepository
import logging.LogUtil
import bridge.ContextCreationTask
import video.VideoRecorder
import video.ResolverTask
import logger.CameraLogger
import handles.AudioControl
import audio.AudioCapture
import choreographer.FrameCallbackType
import camera.CameraController
import diagnostics.DiagnosticsStore
import control.CameraControl
import futures.ChainedFuture
import concurrent.CallbackFutures
import listeners.ListenerTask
import errors.ControlInactiveException

/** Runnable that applies [flag] to [target] in the way selected by [kind]. */
class DispatchRunnable(
    val target: Any,
    val flag: Boolean,
    val kind: Int,
) : Runnable {
    /**
     * Same fields, with the first two parameters in swapped order.
     */
    constructor(flag: Boolean, target: Any, kind: Int) : this(target, flag, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val repository = target as MediaRepository
                val manager = repository.owner as ReactInstanceManager
                // A destroyed manager ignores the request entirely.
                if (!manager.destroyed) {
                    // When flag is true, dev support reloads the bundle; when false, the context
                    // is rebuilt from a bundle instead.
                    if (flag) {
                        manager.devSupport.reloadBundle()
                    } else {
                        // Prefer the cached bundle from the dev server, else fall back to the bundle loader.
                        if (manager.devSupport.hasCachedBundle()) {
                            // skipCachedBundle forces the fall-through to the bundle loader even
                            // when a cached bundle exists.
                            if (!manager.skipCachedBundle) {
                                LogUtil.debug("ReactNative", "ReactInstanceManager.onJSBundleLoadedFromServer()")
                                val devSupport = manager.devSupport
                                val loader = JSBundleLoader.createCachedBundleFromNetworkLoader(
                                    devSupport.sourceUrl(),
                                    devSupport.downloadedBundlePath(),
                                )
                                val executorFactory = manager.executorFactory
                                LogUtil.debug("ReactNative", "ReactInstanceManager.recreateReactContextInBackground()")
                                UiThreadUtil.assertOnUiThread()
                                val params = ContextCreationTask(executorFactory, loader)
                                // Only one context creation runs at a time; a request that arrives
                                // during one is parked in pendingParams, overwriting any earlier
                                // parked params.
                                if (manager.currentCreation == null) {
                                    manager.startContextCreation(params)
                                    return
                                }
                                manager.pendingParams = params
                                return
                            }
                        }
                        LogUtil.debug(
                            ReactInstanceManager.TAG,
                            "ReactInstanceManager.recreateReactContextInBackgroundFromBundleLoader()",
                        )
                        val executorFactory = manager.executorFactory
                        val bundleLoader = manager.bundleLoader
                        LogUtil.debug("ReactNative", "ReactInstanceManager.recreateReactContextInBackground()")
                        // assertOnUiThread checks the thread before currentCreation is read or
                        // started.
                        UiThreadUtil.assertOnUiThread()
                        val params = ContextCreationTask(executorFactory, bundleLoader)
                        if (manager.currentCreation == null) {
                            manager.startContextCreation(params)
                        } else {
                            manager.pendingParams = params
                        }
                    }
                }
            }
            1 -> {
                val task = target as ContextCreationTask
                val recorder = task.value as VideoRecorder
                // Only a real change updates the field and notifies the recorder; a repeat of the
                // current state is just logged.
                if (recorder.audioSilenced != flag) {
                    recorder.audioSilenced = flag
                    recorder.onAudioSilencedChanged()
                } else {
                    CameraLogger.debug("Recorder", "Audio source silenced transitions to the same state $flag")
                }
            }
            2 -> {
                val handle = target as AudioControl
                val audio = handle.source as AudioCapture
                // muted is stored whatever the state, but applyMuteState is called only while
                // state equals 2.
                audio.muted = flag
                if (audio.state == 2) {
                    audio.applyMuteState()
                }
            }
            3 -> {
                val store = target as DiagnosticsStore
                val windowManager = store.windowManager as WindowManager
                // When flag is true and an overlay already exists, nothing happens; without
                // overlay permission the branch returns having created nothing, so a later call
                // with true has to try again.
                if (flag) {
                    val overlay = store.overlayView as B_2?
                    val reactContext = store.reactContext as ReactContext
                    if (overlay == null) {
                        if (!Settings.canDrawOverlays(reactContext)) {
                            LogUtil.debug("ReactNative", "Wait for overlay permission to be set")
                            return
                        }
                        store.overlayView = B_2(reactContext)
                        // Full-screen overlay that takes neither focus nor touches, translucent.
                        val params = WindowManager.LayoutParams(-1, -1, a0_2.a, 24, -3)
                        windowManager.addView(store.overlayView as B_2, params)
                        return
                    }
                }
                // Removal clears child views, detaches the view from the window manager and nulls
                // the field, so the next true builds a fresh view.
                if (!flag) {
                    val overlay = store.overlayView as B_2?
                    if (overlay != null) {
                        overlay.removeAllViews()
                        windowManager.removeView(store.overlayView as B_2)
                        store.overlayView = null
                    }
                }
            }
            4 -> WindowsInsetsManager.c(target as WindowsInsetsManager, flag)
            5 -> ScreenFragment.i(flag, target as ScreenFragment)
            6 -> ScreenWindowTraits.b(flag, target as D0_2)
            7 -> {
                val manager = target as JavaTimerManager
                // Under the lock on manager.f, n records whether k is registered as an IDLE_EVENT
                // callback on c, so repeated calls with the same flag add or remove it at most
                // once.
                synchronized(manager.f) {
                    if (flag) {
                        if (!manager.n) {
                            manager.c.addCallback(FrameCallbackType.IDLE_EVENT, manager.k)
                            manager.n = true
                        }
                    } else if (manager.n) {
                        manager.c.removeCallback(FrameCallbackType.IDLE_EVENT, manager.k)
                        manager.n = false
                    }
                }
            }
            8 -> {
                val controller = target as CameraController
                // resumeEnabled is always stored; tryOpen(false) is attempted only when enabling
                // while state equals 4.
                controller.resumeEnabled = flag
                if (flag && controller.state == 4) {
                    controller.tryOpen(false)
                }
            }
            9 -> StatusBarModule.a(target as Activity, flag)
            else -> {
                val cameraControl = target as CameraControl
                // Calls that leave active unchanged do nothing.
                if (cameraControl.active != flag) {
                    cameraControl.active = flag
                    if (flag) {
                        // On activation, a deferred update starts once through a chained future
                        // whose listener runs on the control's executor, and then pendingUpdate is
                        // cleared.
                        if (cameraControl.pendingUpdate) {
                            val core = cameraControl.core
                            ChainedFuture.from(CallbackFutures.getFuture(ResolverTask(20, core)))
                                .addListener(ListenerTask(14, cameraControl), cameraControl.executor)
                            cameraControl.pendingUpdate = false
                        }
                    } else {
                        // On deactivation, any outstanding completer is failed with
                        // ControlInactiveException and dropped, so this path completes it at most
                        // once.
                        val exception = ControlInactiveException("The camera control has became inactive.")
                        val completer = cameraControl.completer
                        if (completer != null) {
                            completer.setException(exception)
                            cameraControl.completer = null
                        }
                    }
                }
            }
        }
    }
}
