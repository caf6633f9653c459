/*
 * Implements many unrelated callback and factory interfaces on one class, where the kind fixed at
 * construction steers only create. Companion helpers handle small stateless jobs: zeroing an
 * array, dropping an HTTP body, parsing an overflow mode, filtering hop-by-hop headers and reading
 * a microsecond clock. It also offers a lazily created shared instance. Most instance methods
 * forward to platform APIs or return fixed answers: camera profile checks go to CamcorderProfile,
 * drawables are copied through their constant state, and module selection asks a VersionSource for
 * the remote version and then the local one.
 */
package app.pool

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.CamcorderProfile
import android.os.Bundle
import app.drawable.DrawableResolver
import com.facebook.react.devsupport.O_2
import components.ComponentInitializer
import components.EmptyComponentContext
import deps.PrimaryComponent
import deps.PrimaryDependency
import deps.SecondaryDependency
import http.HttpResponse
import images.DrawableImage
import images.DrawableSource
import images.ImageRequest
import impl.SecondaryComponent
import layout.PickerMode
import loader.LoaderOptions
import menu.MenuCallback
import menu.MenuModel
import modules.ResourceProvider
import modules.Selection
import modules.VersionSource
import notifications.NotificationData
import supply.InstanceProvider
import supply.NamedService
import tasks.Continuation
import tasks.Task
import work.WorkerFactory
import java.util.Locale
import java.util.concurrent.TimeUnit

class PlatformHelper : PoolTracker, DrawableResolver, O_2, MenuCallback, Continuation, InstanceProvider,
    ComponentInitializer, WorkerFactory, ResourceProvider {

    /**
     * Read only by create, where 12 picks the primary branch and any other value picks the
     * secondary one.
     */
    @JvmField val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * kind is fixed at 4 whatever options are passed.
     */
    constructor(options: LoaderOptions) {
        kind = 4
    }

    companion object {
        @JvmField var instance: PlatformHelper? = null

        /**
         * SHARED is built eagerly with kind 10 and is separate from the instance that getInstance
         * creates.
         */
        @JvmField val SHARED = PlatformHelper(10)

        @JvmStatic
        fun clear(values: DoubleArray) {
            // Zeroes the array in place; an empty array is left unchanged.
            val length = values.size
            for (i in 0 until length) {
                values[i] = 0.0
            }
        }

        /** Returns a copy of the response without its body, or the response itself if it has none. */
        @JvmStatic
        fun stripBody(response: HttpResponse?): HttpResponse? {
            // A null response stays null; a response with a body is rebuilt through its builder
            // with the body set to null.
            var result = response
            if (result?.body != null) {
                val builder = result.newBuilder()
                builder.body = null
                result = builder.build()
            }
            return result
        }

        @JvmStatic
        fun parseOverflow(value: String): PickerMode? {
            // Matching uses the ROOT locale, so Hidden and HIDDEN both map to HIDDEN; any other
            // word yields null.
            val lower = value.lowercase(Locale.ROOT)
            return when (lower) {
                "visible" -> PickerMode.VISIBLE
                "scroll" -> PickerMode.SCROLL
                "hidden" -> PickerMode.HIDDEN
                else -> null
            }
        }

        @JvmStatic
        fun getInstance(): PlatformHelper = synchronized(PlatformHelper::class.java) {
            // Created with kind 0 on the first call under the class lock, then reused on later
            // calls.
            instance ?: PlatformHelper(0).also { instance = it }
        }

        /** True unless the header is a hop-by-hop header. */
        @JvmStatic
        fun isEndToEnd(header: String?): Boolean {
            // Comparisons ignore case, and a null header matches none of them, so null counts as
            // end-to-end.
            return !"Connection".equals(header, ignoreCase = true) && !"Keep-Alive".equals(header, ignoreCase = true)
                    && !"Proxy-Authenticate".equals(header, ignoreCase = true) && !"Proxy-Authorization".equals(header, ignoreCase = true)
                    && !"TE".equals(header, ignoreCase = true) && !"Trailers".equals(header, ignoreCase = true)
                    && !"Transfer-Encoding".equals(header, ignoreCase = true) && !"Upgrade".equals(header, ignoreCase = true)
        }

        @JvmStatic
        fun nowMicros(): Long {
            // nanoTime has an arbitrary origin, so these values only make sense as differences
            // between two calls.
            return TimeUnit.NANOSECONDS.toMicros(System.nanoTime())
        }
    }

    override fun provide(): Any {
        return NamedService("IntegrityService")
    }

    override fun onCloseMenu(menu: MenuModel?, allMenusAreClosing: Boolean) {}

    override fun getProfile(cameraId: Int, quality: Int): CamcorderProfile? {
        return CamcorderProfile.get(cameraId, quality)
    }

    /**
     * The kind 12 branch resolves PrimaryDependency, whose cast throws on a wrong type, but builds
     * PrimaryComponent(0) without it; the other branch passes the resolved dependency into
     * SecondaryComponent.
     */
    override fun create(container: EmptyComponentContext): Any {
        when (kind) {
            12 -> {
                container.get(PrimaryDependency::class.java) as PrimaryDependency
                return PrimaryComponent(0)
            }
            else -> {
                val dependency = container.get(SecondaryDependency::class.java) as SecondaryDependency
                return SecondaryComponent(dependency)
            }
        }
    }

    /** Prefers the remote version; falls back to the local one when no remote version exists. */
    override fun selectModule(context: Context, moduleId: String, versions: VersionSource): Selection {
        val selection = Selection()
        selection.remoteVersion = versions.getRemoteVersion(context, moduleId, true)
        // A nonzero remote version sets choice to 1 and skips the local lookup; a nonzero local
        // version sets it to -1; if both are 0, choice is not set here.
        if (selection.remoteVersion != 0) {
            selection.choice = 1
            return selection
        }
        selection.localVersion = versions.getLocalVersion(context, moduleId)
        if (selection.localVersion != 0) {
            selection.choice = -1
        }
        return selection
    }

    override fun then(task: Task): Any? {
        // The task result is cast to Bundle, which throws for any other type; a missing
        // notification_data intent gives null.
        val intent = (task.getResult() as Bundle).getParcelable<Intent>("notification_data")
        if (intent != null) {
            return NotificationData(intent)
        }
        return null
    }

    override fun hasProfile(cameraId: Int, quality: Int): Boolean {
        return CamcorderProfile.hasProfile(cameraId, quality)
    }

    override fun createDrawable(request: ImageRequest?): Drawable? {
        // Only DrawableImage requests are handled, matching supports; newDrawable gives the caller
        // a separate drawable built from the constant state, and a null drawable or state gives
        // null.
        val image: DrawableImage? = if (request is DrawableImage) request else null
        if (image != null) {
            val drawable = (image as DrawableSource).drawable
            if (drawable != null) {
                val constantState = drawable.constantState
                if (constantState != null) {
                    return constantState.newDrawable()
                }
            }
        }
        return null
    }

    /**
     * Always returns false; closing a menu does nothing either.
     */
    override fun onOpenSubMenu(menu: MenuModel?): Boolean {
        return false
    }

    override fun supports(request: ImageRequest?): Boolean {
        return request is DrawableImage
    }
}
