/*
 * Holds two untyped values whose use is chosen by an integer kind, so one class can serve as a
 * binder operation, a view prop setter, a future callback, a package inspector, a work-tag query,
 * a cross-process file lock or a text accumulator. Each constructor fixes the kind and fills
 * primary and secondary with the objects a later call expects. accept, onSuccess and onFailure
 * branch on kind, while the other methods simply cast primary or secondary. Each method must
 * therefore be called only on a holder built by the matching constructor, or a ClassCastException
 * follows.
 */
package app.crossprocess

import app.media.scan.NsdDiscoveryCompat
import app.errors.RemoteServiceException
import app.convert.Registry
import app.convert.CollectionUtils
import app.logging.Logger2
import app.services.ServiceBinder
import app.camera.CameraTask
import app.camera.CameraController
import app.camera.CameraStates
import app.permissions.PackageInfo2
import app.permissions.PermissionConstants
import app.events.ActivityUpdateRequest
import app.events.TaskResultForwarder
import app.diagnostics.LogUtil
import app.auth.AuthUtils
import app.auth.BinderOperation
import app.connection.ServiceConnector
import app.db.SqlQuery
import app.defaults.Defaults
import app.emoji.EditTextWatcher
import app.emoji.EditableFactoryImpl
import app.futures.ResultCallback
import app.location.LocationClient
import app.location.LocationServiceProxy
import app.location.ParcelCodec
import app.messaging.MessagingClient
import app.messaging.MessagingRpc
import app.messaging.MessagingServiceProxy
import app.options.RequestLimits
import app.options.RequestOptions
import app.payload.MessagePayload
import app.preview.SurfaceCallbacks
import app.support.Delegate
import app.surface.SurfaceResult
import app.tasks.RemoteOperation
import app.tasks.TaskSource
import app.work.TaskQueue
import app.wrappers.PackageWrappers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import android.view.View
import android.widget.EditText

import androidx.work.impl.WorkDatabase_Impl

import com.facebook.react.bridge.JSApplicationIllegalArgumentException
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.B0_2
import com.facebook.react.uimanager.D0_2
import com.facebook.react.uimanager.E0_2
import com.facebook.react.uimanager.P0_2
import com.facebook.react.uimanager.ViewManager
import com.google.android.gms.internal.auth.G0_2
import com.google.android.gms.internal.auth.K

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.Arrays
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds a [kind] and two captured values; each kind uses only the
 * members that apply to it.
 */
public class MultiTaskHolder private constructor(
    /** Selects how the captured values are used. */
    public val kind: Int,
    /** First captured value; meaning depends on [kind]. */
    public var primary: Any?,
    /** Second captured value; meaning depends on [kind]. */
    public var secondary: Any?,
) : RemoteOperation, BinderOperation, B0_2, ResultCallback {

    /** Note the order: [second] becomes [secondary], [first] becomes [primary]. */
    public constructor(
        kind: Int,
        second: Any?,
        first: Any?,
        @Suppress("UNUSED_PARAMETER") flag: Boolean,
    ) : this(
        kind = kind,
        primary = first,
        secondary = second,
    )

    /** Entry used when the caller passes two captured values. */
    public constructor(first: Any?, kind: Int, second: Any?) : this(
        kind = kind,
        primary = first,
        secondary = second,
    )

    /** Kind 18 copies the shared defaults; any other kind gets two counters. */
    public constructor(kind: Int) : this(
        kind = kind,
        primary = if (kind == 18) {
            // Kind 18 builds primary from the shared template's primary and makes secondary a
            // 10-element copy of the template's LongArray; Arrays.copyOf pads a shorter source
            // with zeros and truncates a longer one.
            com.facebook.react.devsupport.x_2(
                Defaults.template.primary as com.facebook.react.devsupport.x_2,
                0.toByte(),
            )
        } else {
            // Every kind other than 18 gets two separate counters, each starting at zero.
            AtomicInteger()
        },
        secondary = if (kind == 18) Arrays.copyOf(
            Defaults.template.secondary as LongArray, 10,
        ) else AtomicInteger(),
    )

    /** Kind 3. */
    public constructor(connector: ServiceConnector) : this(3, connector, Registry()) {
        // Runs only after the connector and a fresh Registry have been stored as primary and
        // secondary.
        ServiceBinder.initialize()
    }

    /** Kind 7 with one captured value. */
    public constructor(c: Delegate) : this(7, null, c)

    /** Kind 8 with one captured EditText. */
    public constructor(c: EditText) : this(8, c, null) {
        // The watcher is stored in secondary before it is attached, so the holder keeps the same
        // listener object that the EditText notifies.
        val dll = EditTextWatcher(c)
        secondary = dll
        c.addTextChangedListener(dll)
        // Double-checked locking: the unsynchronized check skips the lock once the shared factory
        // exists, and the second check under the lock lets only one thread create it.
        if (EditableFactoryImpl.instance == null) {
            synchronized(EditableFactoryImpl.lock) {
                if (EditableFactoryImpl.instance == null) {
                    val factory = EditableFactoryImpl()
                    try {
                        // Loads the class without initializing it; any failure is swallowed, which
                        // leaves watcherClass unset while the factory is still published.
                        EditableFactoryImpl.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher",
                            false,
                            EditableFactoryImpl::class.java.classLoader,
                        )
                    } catch (_: Throwable) {}
                    EditableFactoryImpl.instance = factory
                }
            }
        }
        // Every kind-8 EditText receives the same shared factory instance.
        c.setEditableFactory(EditableFactoryImpl.instance)
    }

    /** Kind 11 with one captured ViewManager. */
    public constructor(c: ViewManager<*, *>) : this(
        11,
        c,
        E0_2.c(c.javaClass),
    )

    /** Kind 15 with colors and their positions. */
    public constructor(colors: ArrayList<Int>, positions: ArrayList<Float>) : this(
        15,
        IntArray(colors.size),
        FloatArray(colors.size),
    ) {
        // The loop runs over colors.size, so positions needs at least that many entries or
        // positions[i] throws; colors [red, blue] with positions [0.0, 1.0] give primary [red,
        // blue] and secondary [0.0f, 1.0f].
        val size = colors.size
        for (i in 0 until size) {
            (primary as IntArray)[i] = colors[i]
            (secondary as FloatArray)[i] = positions[i]
        }
    }

    /** Kind 15 with two colors spread evenly. */
    public constructor(startColor: Int, endColor: Int) : this(
        15,
        intArrayOf(startColor, endColor),
        floatArrayOf(0.0f, 1.0f),
    )

    /** Kind 15 with three colors spread evenly. */
    public constructor(startColor: Int, centerColor: Int, endColor: Int) : this(
        15,
        intArrayOf(startColor, centerColor, endColor),
        floatArrayOf(0.0f, 0.5f, 1.0f),
    )

    /** Auxiliary constructor: kind 17 with one captured value. */
    public constructor(c: TaskQueue) : this(17, c, AtomicInteger(0))

    /**
     * Kind 0 keeps the database in primary, which getTagsForWorkSpec reads.
     */
    public constructor(c: WorkDatabase_Impl) : this(0, c, Ledger(c, 6)) {
        StatementHolder(c, 20)
    }

    /**
     * Kind 2 keeps the context and its PackageManager, which the package profile, permission and
     * launcher methods read.
     */
    public constructor(c: ReactApplicationContext) : this(2, c, c.packageManager)

    /**
     * Kind 14 keeps a prefix string and an empty list that appendEntry grows and report prints.
     */
    public constructor(c: String) : this(14, c, ArrayList<Any?>())

    /**
     * Kind 5 sends a location request over a one-way binder call, and every other kind sends a
     * messaging request and waits for the reply.
     */
    override fun accept(o: Any?, o1: Any?) {
        when (kind) {
            5 -> {
                // For kind 5, primary must hold the request and secondary the PendingIntent
                // delivered with it.
                val intent = primary as ActivityUpdateRequest
                val pendingIntent = secondary as PendingIntent
                val client = o as LocationClient
                val constraint = o1 as TaskSource
                // The forwarder wraps the task source so that the reply reaching typedBinder can
                // complete it.
                val autoResolve = TaskResultForwarder(constraint)
                client.d()
                val typedBinder = G0_2(autoResolve)
                val service = client.j() as LocationServiceProxy
                // The parcel is written as request, PendingIntent, then callback binder, and the
                // receiving side has to read it in that same order.
                val parcel = service.obtainData()
                ParcelCodec.writeParcelable(parcel, intent)
                ParcelCodec.writeParcelable(parcel, pendingIntent)
                ParcelCodec.writeStrongInterface(parcel, typedBinder)
                // One-way, so no reply parcel or exception is read here; the outcome comes back
                // only through typedBinder.
                service.transactOneway(parcel, 72)
            }
            else -> {
                // For the messaging path, primary must be the MessagingRpc and secondary the
                // MessagePayload.
                val svc = primary as MessagingRpc
                val constraint = o1 as TaskSource
                val result = o as MessagingClient

                val autoResolve = android.support.v4.media.session.d_2(
                    svc,
                    constraint,
                )

                val applicationInfo = svc.context
                // appVersion stays 0 when the package lookup throws NameNotFoundException, and the
                // request is still sent.
                var appVersion = 0
                try {
                    val wrapper = PackageWrappers.of(applicationInfo)
                    val packageName = applicationInfo.packageName
                    appVersion = wrapper
                        .context
                        .packageManager
                        .getPackageInfo(packageName, 0)
                        .versionCode
                } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
                }

                val message = secondary as MessagePayload
                message.versionCode = appVersion
                val service = result.j() as MessagingServiceProxy
                // The first options object is built with limits (-1, -1, 0, true), and its enabled
                // value, forced to false, is copied into a second object with the same limits and
                // flag true; only the second one is written.
                val buildId = RequestOptions(
                    RequestLimits(-1, -1, 0, true),
                    false,
                )
                buildId.enabled = false
                val hiddenAnyKey = buildId.enabled
                val binder = RequestOptions(buildId.limits, true)
                binder.enabled = hiddenAnyKey

                // Layout: interface token, callback binder, then a 1 before each parcelable, the
                // usual Parcel marker for a present, non-null parcelable.
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken("com.google.android.gms.cloudmessaging.internal.ICloudMessagingService")
                parcel.writeStrongBinder(autoResolve)
                parcel.writeInt(1)
                message.writeToParcel(parcel, 0)
                parcel.writeInt(1)
                binder.writeToParcel(parcel, 0)

                val reflectPackage = Parcel.obtain()
                try {
                    // Synchronous transaction with code 1; readException rethrows any exception
                    // the remote side wrote, and the finally block recycles both parcels even when
                    // transact or readException throws.
                    service.remote.transact(1, parcel, reflectPackage, 0)
                    reflectPackage.readException()
                } finally {
                    parcel.recycle()
                    reflectPackage.recycle()
                }
            }
        }
    }

    override fun invokeAuthService(binder: IBinder?): Any? {
        // A binder from the same process yields its local interface directly, and a remote binder
        // is wrapped in a proxy for the auth service descriptor.
        val authManagerService: K? = if (binder == null) {
            null
        } else {
            val iface = binder.queryLocalInterface("com.google.android.auth.IAuthManagerService")
            if (iface is K) {
                iface
            } else {
                com.google.android.gms.internal.auth.p_2(
                    binder,
                    "com.google.android.auth.IAuthManagerService", 4,
                )
            }
        }
        // primary holds the account string and secondary the options bundle sent with it.
        val account = primary as String
        val options = secondary as Bundle
        val stub = authManagerService as com.google.android.gms.internal.auth.p_2
        val obtain = Parcel.obtain()
        obtain.writeInterfaceToken(stub.descriptor)
        obtain.writeString(account)
        com.google.android.gms.internal.auth.d_2.b(obtain, options)
        // Transaction code 2 waits for a reply, which is decoded as a nullable Bundle before the
        // reply parcel is recycled.
        val transact = stub.transactForReply(obtain, 2)
        val result = com.google.android.gms.internal.auth.d_2.a(transact, Bundle.CREATOR) as Bundle?
        transact.recycle()
        // A missing reply bundle is logged and surfaced as an IOException.
        if (result == null) {
            AuthUtils.logger.warn("Service call returned null.")
            throw IOException("Service unavailable.")
        }
        // The error string is read before the success flag; booleanResult true returns null, and
        // anything else throws RemoteServiceException carrying that string, which may be null,
        // with code 3.
        val error = result.getString("Error")
        if (result.getBoolean("booleanResult")) {
            return null
        }
        throw RemoteServiceException(error, 3)
    }

    /** Commands are ignored. */
    override fun d(
        view: View,
        commandName: String,
        args: ReadableArray,
    ) {
    }

    /**
     * Sets [propName] on [view] through the cached setter of the captured
     * ViewManager.
     */
    override fun l(view: View, propName: String, o: Any?) {
        // secondary holds the setter table that E0_2.c built from the manager's class at
        // construction.
        val q0 = secondary as D0_2
        val receiver = primary as ViewManager<*, *>
        // Prop names with no entry in the table are ignored without error.
        val propertyInfo = q0.a[propName] as P0_2?
        if (propertyInfo != null) {
            val name = propertyInfo.a
            val index = propertyInfo.d
            try {
                val jSArg: Array<Any?>
                // A null index selects the two-argument setter (view, value); otherwise the
                // indexed setter receives (view, index, value), each using its own shared argument
                // array.
                if (index == null) {
                    jSArg = P0_2.e.get() as Array<Any?>
                    jSArg[0] = view
                    jSArg[1] = propertyInfo.a(view.context, o)
                } else {
                    jSArg = P0_2.f.get() as Array<Any?>
                    jSArg[0] = view
                    jSArg[1] = index
                    jSArg[2] = propertyInfo.a(view.context, o)
                }
                // The value is converted with the view's context before the reflective call, so a
                // conversion failure reaches the same catch as a setter failure.
                propertyInfo.c.invoke(receiver, *jSArg)
                // Clearing the reused array after the call drops its references to the view and
                // value.
                Arrays.fill(jSArg, null)
            } catch (e: Throwable) {
                // Any failure is logged, then rethrown with the prop name and the manager's name
                // attached.
                LogUtil.error(ViewManager::class.java, "Error while updating prop $name", e)
                throw JSApplicationIllegalArgumentException(
                    "Error while updating property '$name' of a view managed by: ${receiver.name}",
                    e,
                )
            }
        }
    }

    /**
     * Returns null when the package is missing or the PackageManager throws a RuntimeException.
     */
    fun getPackageProfile(packageName: String): PackageInfo2? {
        val pm = secondary as PackageManager
        val pi: PackageInfo = try {
            // API 33 and later pass the flags object from NsdDiscoveryCompat, and older releases
            // pass the GET_PERMISSIONS integer flag.
            if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(packageName, NsdDiscoveryCompat.packageInfoFlags())
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            }
        } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
            return null
        } catch (_: RuntimeException) {
            return null
        }

        // A missing applicationInfo gives flags 0 and targetSdk 0, so the package is then reported
        // as non-system.
        val flags = pi.applicationInfo?.flags ?: 0
        // Either the system bit or the updated-system-app bit is enough to mark a package as
        // system.
        val isSystem = (flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0 ||
            (flags and android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        val targetSdk = pi.applicationInfo?.targetSdkVersion ?: 0

        val granted = LinkedHashMap<String, Boolean>()
        val requested = pi.requestedPermissions ?: emptyArray()
        for (perm in requested) {
            // Only permissions listed in knownPermissions are recorded, and every other requested
            // permission is skipped.
            if (!PermissionConstants.knownPermissions.containsKey(perm)) continue
            val pInfo = try {
                pm.getPermissionInfo(perm, 0)
            } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
                null
            }
            @Suppress("DEPRECATION")
            val protection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo?.protection ?: 0
            } else {
                pInfo?.protectionLevel?.and(0xf) ?: 0
            }
            // The stored value is true only when the base protection equals 1, so permissions of
            // any other protection type are stored as false.
            granted[perm] = protection == 1 // dangerous protection level
        }

        return PackageInfo2(
            packageName,
            targetSdk,
            isSystem,
            granted,
        )
    }

    fun hasPackagePermission(packageName: String, name: String): Boolean {
        val pm = secondary as PackageManager
        return try {
            // True only for PERMISSION_GRANTED; a RuntimeException from the PackageManager yields
            // false.
            pm.checkPermission(name, packageName) == PackageManager.PERMISSION_GRANTED
        } catch (_: RuntimeException) {
            false
        }
    }

    fun getLauncherPackages(): List<String> {
        val pm = secondary as PackageManager
        val store = primary as ReactApplicationContext
        return try {
            // Activities without activityInfo are dropped, the app's own package is excluded, and
            // distinct keeps the first occurrence of each package in query order.
            val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val result = pm.queryIntentActivities(query, 0)
            result.mapNotNull { it.activityInfo?.packageName }
                .filter { it != store.packageName }
                .distinct()
        } catch (_: RuntimeException) {
            emptyList()
        }
    }

    fun getTagsForWorkSpec(s: String?): ArrayList<String?> {
        val db = primary as WorkDatabase_Impl
        // One bind argument; a null id binds SQL NULL, and since "= NULL" is never true in SQL, no
        // rows match.
        val acquire = SqlQuery.acquire(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?")
        if (s == null) acquire.bindNull(1) else acquire.bindString(1, s)
        db.b()
        val query = db.m(acquire)
        try {
            // The capacity comes from the cursor count, and NULL tag values are kept as null
            // entries.
            val temp = ArrayList<String?>(query.count)
            while (query.moveToNext()) {
                val v = if (query.isNull(0)) null else query.getString(0)
                temp.add(v)
            }
            return temp
        } finally {
            // The cursor is closed and the statement released even when reading throws.
            query.close()
            acquire.release()
        }
    }

    /**
     * The lock is released before its channel is closed; an IOException from either step is logged
     * and not rethrown.
     */
    fun releaseLock() {
        try {
            (secondary as FileLock).release()
            (primary as FileChannel).close()
        } catch (e: IOException) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
        }
    }

    /**
     * Returns this for chaining; appendEntry(3, "count") adds the entry "count: 3".
     */
    fun appendEntry(value: Any, name: String): MultiTaskHolder {
        (secondary as ArrayList<Any?>).add("$name: $value")
        return this
    }

    fun report() {
        // Prints the prefix followed by the list's toString, so prefix "Stats" with one entry
        // gives "Stats[count: 3]".
        Logger2.write((primary as String) + secondary)
    }

    /**
     * Kind 12 finishes a surface release, and every other kind treats the result as the end of a
     * camera session release.
     */
    override fun onSuccess(o: Any?) {
        when (kind) {
            12 -> {
                val result = o as SurfaceResult
                // A result code of 3 fails this state check with the given message.
                CollectionUtils.checkState(
                    "Unexpected result from SurfaceRequest. Surface was provided twice.",
                    (result.code != 3),
                )
                SurfaceState.logDebug("TextureViewImpl")
                (primary as SurfaceTexture).release()
                val parent = secondary as SurfaceCallbacks
                // After the texture is released, the owner's detached texture reference is
                // cleared.
                if (parent.owner.detachedTexture != null) parent.owner.detachedTexture = null
            }

            else -> {
                // The finished session is removed first, so the emptiness check below already
                // accounts for it.
                val camera2CameraImpl = secondary as CameraController
                camera2CameraImpl.releasingSessions.remove(primary as CameraTask)
                // State ordinals 1 and 4 go straight to the close check. Ordinal 5, or 6 with a
                // nonzero errorCode, logs a reopen and then checks. Every other state returns, so
                // state 6 with errorCode 0 leaves the device open.
                val stateName = CameraStates.ordinal((secondary as CameraController).state)
                // Only some states allow closing the camera here.
                if (stateName != 1 && stateName != 4) {
                    if (stateName != 5 &&
                        (stateName != 6 || (secondary as CameraController).errorCode == 0)
                    ) {
                        return
                    }
                    (secondary as CameraController).debugLog("Camera reopen required. Checking if the current camera can be closed safely.")
                }

                // Close the device once no released sessions remain.
                if ((secondary as CameraController).releasingSessions.isEmpty()) {
                    // The device is closed only once no releasing sessions remain, and it is set
                    // to null so a later callback finds nothing to close.
                    val pending = secondary as CameraController
                    if (pending.device != null) {
                        pending.debugLog("closing camera")
                        (secondary as CameraController).device.close()
                        (secondary as CameraController).device = null
                    }
                }
            }
        }
    }

    override fun onFailure(t: Throwable) {
        when (kind) {
            // Only kind 12 turns a failed future into an IllegalStateException, and every other
            // kind ignores failures.
            12 -> throw IllegalStateException("SurfaceReleaseFuture did not complete nicely.", t)
            else -> {}
        }
    }

    private fun handleError(error: Throwable) {}

    companion object {

        @JvmStatic
        fun acquireFileLock(context: Context): MultiTaskHolder? {
            var channel: FileChannel? = null
            var lock: FileLock? = null
            var error: Throwable? = null
            try {
                val file = File(context.filesDir, "generatefid.lock")
                channel = RandomAccessFile(file, "rw").channel
                // FileChannel.lock blocks until an exclusive lock on the file is held, which also
                // excludes other processes; it throws OverlappingFileLockException when this JVM
                // already holds an overlapping lock.
                lock = channel.lock()
                // Argument order follows the (first, kind, second) constructor, so the channel
                // becomes primary and the lock secondary.
                return MultiTaskHolder(channel, 10, lock)
            } catch (e: IOException) {
                error = e
            } catch (e: Error) {
                error = e
            } catch (e: OverlappingFileLockException) {
                error = e
            }
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", error)
            try {
                if (lock != null) lock.release()
            } catch (_: IOException) {
            }
            try {
                channel?.close()
            } catch (_: IOException) {
            }
            return null
        }
    }
}
