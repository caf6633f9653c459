/*
 * ProxyAdapter wraps one untyped target object together with a kind code and implements many
 * unrelated callback interfaces on its behalf. Each interface method casts the target to the
 * single type that method expects and delegates to it or reads from it, so a method only works
 * when the target really has that type; otherwise the cast throws ClassCastException. The
 * secondary constructors choose the kind and build the target, for example a camera quirk or a
 * device-access wrapper. After construction only accept reads the kind, choosing between two
 * binder-call paths.
 */
package app.bridge

import app.scanner.ConfigSupplier
import app.scanner.BarcodeData
import app.scanner.ModelConfig
import app.scanner.ModelOptions
import app.scanner.ModelType

import app.listeners.Disposable

import android.graphics.Point
import android.graphics.Rect
import android.hardware.camera2.CameraDevice
import android.os.Build
import android.os.Handler
import android.os.Parcel
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.widget.v1_2
import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk
import androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk

import com.swmansion.rnscreens.gamma.tabs.container.TabsContainer

import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Security
import java.util.ArrayList
import java.util.Objects
import java.util.concurrent.CountDownLatch

import javax.crypto.NoSuchPaddingException

import app.backup.StoreRequest
import app.barcode.BarcodeSource
import app.blockstore.StoreCallback
import app.blockstore.StoreClient
import app.blockstore.StoreParcels
import app.blockstore.StoreService
import app.bundles.BundleResult
import app.callbacks.ScriptLoadCallback
import app.client.ServiceClient
import app.client.ServiceProxy
import app.config.ScannerConfig
import app.crossprocess.CameraLog
import app.crypto.CipherFactory
import app.crypto.EngineSource
import app.device.HandlerAccess
import app.device.LegacyDeviceAccess
import app.device.ModernDeviceAccess
import app.futures.FutureListener
import app.logging.LogUtil
import app.media.MediaRepository
import app.menu.MenuCallback
import app.menu.MenuModel
import app.navigation.TabBarView
import app.output.OutputEntry
import app.output.OutputQuery
import app.parcels.ParcelHelper
import app.platform.PlatformCheck
import app.references.LeakReporter
import app.references.SharedRef
import app.remote.RemoteInvocation
import app.requests.CallRequest
import app.state.StateHolder
import app.tasks.CompletionListener
import app.tasks.LedgerState
import app.tasks.ResultSource

import app.capture.CaptureSession
import app.capture.ModeSupport
import app.capture.SeenSet

class ProxyAdapter(val kind: Int, val target: Any?) :
    MenuCallback, CompletionListener,
    v1_2, RemoteInvocation, OutputQuery, FutureListener,
    LeakReporter, EngineSource, ConfigSupplier, BarcodeSource {

    // The first argument is accepted for call-site compatibility only.
    @Suppress("UNUSED_PARAMETER")
    constructor(owner: Any?, kind: Int, target: Any?) : this(kind, target)
    /**
     * Kind 12 looks up the torch-for-3A quirk and any other kind looks up the session-onClosed
     * quirk. The lookup result may be null, which shouldUseTorchFor3aUpdate treats as not
     * affected.
     */
    constructor(quirks: MediaRepository, kind: Int) : this(
        kind,
        if (kind == 12) {
            quirks.lookup(TorchFlashRequiredFor3aUpdateQuirk::class.java)
        } else {
            quirks.lookup(CaptureSessionOnClosedNotCalledQuirk::class.java)
        },
    )
    /**
     * Uses kind 10 with a new StateHolder as the target.
     */
    constructor() : this(10, StateHolder())
    /**
     * On SDK 28 and above the device passes through requireNonNull, so a null device throws
     * NullPointerException here. Below 28 the legacy wrapper keeps a possibly null device and
     * wraps the handler.
     */
    constructor(device: CameraDevice?, handler: Handler?) : this(
        8,
        if (Build.VERSION.SDK_INT >= 28) ModernDeviceAccess(Objects.requireNonNull(device), null) else LegacyDeviceAccess(device, HandlerAccess(handler)),
    )

    /**
     * Unwraps the entry's inner value before delegating, so the target OutputQuery sees the
     * unwrapped object rather than the OutputEntry.
     */
    override fun isOutputSurfaceDeferred(item: Any?): Int {
        val entry = item as OutputEntry
        return (target as OutputQuery).isOutputSurfaceDeferred(entry.inner.unwrap())
    }

    override fun onSuccess(result: Any?) {
        val unused = result as Void?
    }

    /**
     * Logs the failure first, then closes the session and only then finishes it.
     */
    override fun onSessionOpenFailed(e: Throwable) {
        CameraLog.error("ProcessingCaptureSession", "open session failed ", e)
        val session = target as CaptureSession
        session.close()
        session.finish()
    }

    // Tries the preferred security providers in order, then falls back to the default one.
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun createCipher(): Any? {
        // Looks up the two providers by name in array order and skips any that are not registered.
        // It returns the first cipher the factory builds and swallows the errors from earlier
        // attempts. If every attempt fails, or neither provider exists, it calls create(null), and
        // any exception from that last call propagates to the caller.
        val factory = target as CipherFactory
        val names = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL")
        val providers = ArrayList<Provider>()
        for (name in names) {
            val provider = Security.getProvider(name)
            if (provider != null) {
                providers.add(provider)
            }
        }
        var firstError: Exception? = null
        for (provider in providers) {
            try {
                return factory.create(provider)
            } catch (e: Exception) {
                if (firstError == null) {
                    firstError = e
                }
            }
        }
        return factory.create(null)
    }

    /**
     * Kind 4 sends the CallRequest as transaction 1 with flag 1, which is FLAG_ONEWAY, so no reply
     * parcel is read. The parcel is recycled in finally even if transact throws, but
     * setResult(null) runs only when transact returns normally. Every other kind writes an
     * interface token, a callback binder and the optional request, then sends the parcel with code
     * 13.
     */
    override fun accept(key: Any?, value: Any?) {
        when (kind) {
            4 -> {
                val (counter, cb) = Pair(key as ServiceClient, value as ResultSource)
                val key = counter.j() as ServiceProxy
                val value = target as CallRequest
                val parcel = key.obtainData()
                ParcelHelper.writeTyped(parcel, value)
                try {
                    key.remote.transact(1, parcel, null, 1)
                } finally {
                    parcel.recycle()
                }
                cb.setResult(null)
            }
            else -> {
                val (service, cb) = Pair(key as StoreClient, value as ResultSource)
                val stub = StoreCallback(2, cb)
                val binder = service.j() as StoreService
                val request = target as StoreRequest?
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken("com.google.android.gms.auth.blockstore.internal.IBlockstoreService")
                val writer = StoreParcels.marker
                parcel.writeStrongBinder(stub)
                // A leading int of 0 or 1 tells the receiver whether request fields follow.
                if (request == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    request.writeToParcel(parcel, 0)
                }
                binder.send(parcel, 13)
            }
        }
    }

    /**
     * Picks the thick or thin model from PlatformCheck and wraps the target ModelOptions as the
     * value of a ScriptLoadCallback(9, false).
     */
    override fun buildConfig(): ScannerConfig {
        val builder = SeenSet(2)
        builder.modelType = if (PlatformCheck.prefersThick()) ModelType.TYPE_THICK else ModelType.TYPE_THIN
        val payload = target as ModelOptions
        builder.modelConfig = ModelConfig(
            ScriptLoadCallback(9, false).apply { value = payload },
        )
        return ScannerConfig(builder, 0)
    }

    override fun onReady(menu: MenuModel) {
    }

    /**
     * Each completion lowers the latch count by one, and threads waiting on the latch are released
     * once the count reaches zero.
     */
    override fun onComplete(task: LedgerState) {
        (target as CountDownLatch).countDown()
    }

    /**
     * Returns false when the quirk is absent. On SDK 28 and above it returns false if
     * supportedMode maps mode 5 to 5, and it returns true in every other case. For example, SDK 26
     * with the quirk present gives true, and SDK 30 where supportedMode returns 5 gives false. The
     * trace is logged on every call.
     */
    fun shouldUseTorchFor3aUpdate(): Boolean {
        val isAffected = target as TorchFlashRequiredFor3aUpdateQuirk?
        val res = target != null &&
            !(Build.VERSION.SDK_INT >= 28 &&
                ModeSupport.supportedMode(
                    isAffected?.a,
                    5,
                ) == 5)
        CameraLog.trace("UseFlashModeTorchFor3aUpdate")
        return res
    }

    override fun release() {
        (target as BundleResult).javaClass
    }

    /**
     * Logs the identity hashes of this adapter and of the ref, the class name of the referenced
     * value or a placeholder when it is null, and the stack trace of tag, or an empty string when
     * tag is null.
     */
    override fun reportLeak(ref: SharedRef, tag: Throwable?) {
        (target as BundleResult).javaClass
        val value = ref.get()
        val type = value?.javaClass?.name ?: "<value is null>"
        LogUtil.log(
            "Fresco",
            "Finalized without closing: %x %x (type = %s).\nStack:\n%s",
            System.identityHashCode(this),
            System.identityHashCode(ref),
            type,
            tag?.let { Log.getStackTraceString(it) } ?: "",
        )
    }

    override fun getCornerPoints(): Array<Point>? = (target as BarcodeData).cornerPoints

    /**
     * Returns false when no listener is set; otherwise it returns the negation of TabsContainer.e
     * for the listener's container and the item.
     */
    override fun onTabItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val unused = target as TabBarView
        ScanItem.prepare(unused)
        return unused.selectedListener != null &&
            !TabsContainer.e((unused.selectedListener as Disposable).container as TabsContainer, item)
    }

    override fun getFormat(): Int = (target as BarcodeData).format

    override fun getDisplayName(): String? = (target as BarcodeData).displayName

    /**
     * Returns null when cornerPoints is null. The sentinel start values make the first point
     * replace every bound. For points (1,5) and (3,2), left is 1, top is 3, right is 2 and bottom
     * is 5, giving Rect(1, 2, 3, 5). An empty array leaves the sentinels in place.
     */
    override fun getBoundingRect(): Rect? {
        val target = target as BarcodeData
        if (target.cornerPoints != null) {
            var top = Int.MIN_VALUE
            var bottom = Int.MIN_VALUE
            var left = Int.MAX_VALUE
            var right = Int.MAX_VALUE
            val corners = target.cornerPoints ?: return null
            for (point in corners) {
                left = Math.min(left, point.x)
                top = Math.max(top, point.x)
                right = Math.min(right, point.y)
                bottom = Math.max(bottom, point.y)
            }
            return Rect(left, right, top, bottom)
        }
        return null
    }

    override fun getOrientation(): Int = (target as BarcodeData).orientation
}
