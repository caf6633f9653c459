/*
 * Helpers for tests that drive native modules the way JavaScript would. They build a bridge
 * context on the Robolectric application, create the package's modules and pick one by name, and
 * settle calls through TestPromise. A test passes a TestPromise to a module method and calls
 * await, which pumps the main looper until the module resolves or rejects.
 */
package com.brinovel

import android.app.Application
import com.brinovel.childguard.ChildGuardPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Creates the modules as JavaScript's host would, and finds one by the name JavaScript uses. */
fun reactContext(app: Application = RuntimeEnvironment.getApplication()) = BridgeReactContext(app)

/**
 * single throws when no module, or more than one, has that name. The cast is unchecked, so a wrong
 * T fails only where the module is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> module(name: String, context: BridgeReactContext = reactContext()): T =
    ChildGuardPackage().createNativeModules(context).single { it.name == name } as T

/** A promise as JavaScript would hold it: settled once, with a value or an error code. */
class TestPromise : Promise {
    /**
     * Counted down by resolve or by any reject. A later settle leaves it at zero and only
     * overwrites value or code.
     */
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    val isSettled get() = settled.count == 0L

    /** Waits for the promise, running the main looper meanwhile; fails the test on a time-out. */
    fun await(seconds: Long = 20): TestPromise {
        // The default 20 seconds puts the deadline 20 000 ms ahead.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!settled.await(10, TimeUnit.MILLISECONDS)) {
            // On the main thread, idling the looper lets posted work run, which would otherwise
            // never run while this loop holds that thread. From other threads the loop only polls
            // every 10 ms.
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            // check throws IllegalStateException, which fails the test.
            check(System.currentTimeMillis() < deadline) { "the promise was not settled" }
        }
        return this
    }

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    /**
     * Every other reject overload leads here. Only the code is kept, and it is null when just a
     * throwable or a message is given.
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        this.code = code
        settled.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)
}
