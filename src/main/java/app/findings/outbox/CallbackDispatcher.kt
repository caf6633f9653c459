/*
 * Adapts bound one-argument function references so that a single class serves five targets, chosen
 * by variant. Each branch casts the bound receiver and the argument to the types its target
 * expects and returns Unit. A receiver or argument of the wrong type throws ClassCastException
 * when invoked.
 */
package app.findings.outbox

import android.app.Dialog
import app.bridge.ScanResultMapper
import app.network.portscan.ScanRequest
import app.network.portscan.ScanStatusResult
import app.options.OptionItem
import app.options.dialog.OptionPickerDialog
import com.brinovel.media.MediaSafetyModule
import kotlin.jvm.internal.FunctionReferenceImpl

// One function-reference class for several bound one-argument references, chosen by variant.
internal class CallbackDispatcher(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val variant: Int,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), (Any?) -> Any? {

    /**
     * The cast to List<String> is unchecked, so a list holding other element types fails only when
     * an element is read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? =
        when (variant) {
            // Variants 0 and 1 run the same body: they pass the deleted list to the module.
            0 -> {
                val deleted = p1 as List<String>
                (receiver as MediaSafetyModule).watchedDeleted(deleted)
                Unit
            }
            1 -> {
                val deleted = p1 as List<String>
                (receiver as MediaSafetyModule).watchedDeleted(deleted)
                Unit
            }
            // The picker's dialog is dismissed before its listener runs, and a null dialog or
            // listener is skipped.
            2 -> {
                val option = p1 as OptionItem
                val picker = receiver as OptionPickerDialog
                val shown: Dialog? = picker.dialog
                shown?.dismiss()
                picker.onPicked?.invoke(option)
                Unit
            }
            // A null throwable is passed through unchanged.
            3 -> {
                val error = p1 as Throwable?
                (receiver as x8.c0_2).k(error)
                Unit
            }
            else -> {
                // A finished scan first unregisters its network callback, if one was set.
                val result = p1 as ScanStatusResult
                val request = receiver as ScanRequest
                val callback = request.networkCallback
                if (callback != null) {
                    // Unregistering a callback that is not registered throws, so the exception is
                    // swallowed so that onFinished still runs and the promise is still resolved.
                    try {
                        request.connectivityManager?.unregisterNetworkCallback(callback)
                    } catch (_: Exception) {
                    }
                }
                request.onFinished.invoke(request)
                // The promise is resolved with the result mapped under the request's own options.
                request.promise.resolve(ScanResultMapper.toWritableMap(result, request.options))
                Unit
            }
        }
}
