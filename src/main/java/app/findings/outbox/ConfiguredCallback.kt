/*
 * Forwards one-argument callbacks to one of eleven targets through a single class. The variant
 * chooses the target, and first and second hold its bound values. Most branches pass first, second
 * and the argument straight to a static helper, while variants 9 and the default do their own
 * short work and return Unit. The types stored in first and second must match the variant's casts,
 * or invoke throws ClassCastException.
 */
package app.findings.outbox

import android.content.Context
import android.graphics.drawable.Drawable
import app.communications.CommunicationsResult
import app.driving.tracking.ActivityRecognitionRegistrar
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.brinovel.communications.CommunicationsModule
import com.brinovel.media.MediaSafetyModule
import com.brinovel.petphoto.PetPhotoPickerModule
import com.mrousavy.camera.core.CameraSession
import com.mrousavy.camera.core.CodeScannerPipeline
import com.mrousavy.camera.react.CameraView
import com.swmansion.rnscreens.ScreenFragmentWrapper
import com.swmansion.rnscreens.ScreenStack
import com.swmansion.rnscreens.gamma.stack.header.config.StackHeaderConfig
import com.swmansion.rnscreens.gamma.tabs.container.TabsNavigationState
import com.swmansion.rnscreens.gamma.tabs.container.TabsNavigationStateObserver
import com.swmansion.rnscreens.gamma.tabs.container.TabsNavigationStateObserverRegistry

// One callback class for several one-argument callbacks, chosen by variant.
class ConfiguredCallback : (Any?) -> Any? {
    /**
     * Fixed at construction; any value above 9 falls through to the default branch.
     */
    val variant: Int
    val second: Any?
    val first: Any?

    constructor(config: StackHeaderConfig, title: String) {
        variant = 2
        second = title
        first = config
    }

    /**
     * The caller chooses the variant, so first and second must hold the types that the variant's
     * branch casts them to.
     */
    constructor(first: Any?, variant: Int, second: Any?) {
        this.variant = variant
        this.first = first
        this.second = second
    }

    /**
     * The argument is cast per branch as well, and a mismatch throws at the call.
     */
    override fun invoke(p1: Any?): Any? =
        when (variant) {
            0 -> MediaSafetyModule.reportProgress(first as MediaSafetyModule, second as String, p1 as Float)
            1 -> PetPhotoPickerModule.resolvePick(first as WritableMap, second as String, p1 as Promise)
            // The helper takes the title first and then the config, which reverses the order they
            // are stored in.
            2 -> StackHeaderConfig.f(second as String, first as StackHeaderConfig, p1 as Drawable)
            3 -> com.mrousavy.camera.core.d(first as kotlin.jvm.internal.t_2, second as CameraSession, p1 as A.y)
            4 -> CodeScannerPipeline.f(first as CodeScannerPipeline, second as C7.a_2, p1 as List<*>)
            5 -> CameraView.a(first as kotlin.jvm.internal.t_2, second as CameraView, p1 as f0.i)
            6 -> ScreenStack.e(first as kotlin.jvm.internal.x_2, second as ScreenStack, p1 as ScreenFragmentWrapper)
            // The state and the key are bound; the observer comes as the argument.
            7 -> TabsNavigationStateObserverRegistry.a(
                first as TabsNavigationState,
                second as String,
                p1 as TabsNavigationStateObserver,
            )
            8 -> CommunicationsModule.resolveResult(
                first as CommunicationsModule,
                second as Promise,
                p1 as CommunicationsResult,
            )
            // The argument is only checked to be Void or null and is then ignored, so every call
            // reports "ok" for the stored request id.
            9 -> {
                val context = first as Context
                val requestId = second as String
                p1 as Void?
                ActivityRecognitionRegistrar.reportResult(context, requestId, "ok")
                Unit
            }
            else -> {
                val handlerContext = first as y8.c_2
                val block = second as o0.c_2
                p1 as Throwable?
                handlerContext.c.removeCallbacks(block)
                Unit
            }
        }
}
