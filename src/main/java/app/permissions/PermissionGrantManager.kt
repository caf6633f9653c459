/*
 * Sets and reads per-app runtime permission grant states through DevicePolicyManager, on behalf of
 * a device-owner app. applyGrants works out device-owner status and sensor-grant ability once per
 * call, then checks each request in turn. The checks cover the target state, whether the package
 * is installed, PermissionRules block reasons and sensor gating, and only then is the new state
 * set. After setting it, the method reads back both the policy grant state and the package's own
 * permission bit and reports any mismatch. queryGrants reports, for each installed package, its
 * granted permissions with block reason, policy state and permission bit. Any RuntimeException
 * from the platform or the stores becomes a result value and is never rethrown.
 */
package app.permissions

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Build
import app.convert.PermissionRules
import app.crossprocess.MultiTaskHolder
import app.devicepolicy.DiagnosticsStore
import com.facebook.react.bridge.ReactApplicationContext
import com.brinovel.management.BrinoVelDeviceAdminReceiver

/**
 * Applies and queries runtime permission grants through the device-owner
 * [DevicePolicyManager].
 */
class PermissionGrantManager(
    private val context: DiagnosticsStore,
    private val packageStore: MultiTaskHolder,
    private val apiLevel: Int,
) {
    /**
     * Returns one PermissionResult per request. The status is "unsupported", "failed",
     * "app_not_installed" or "applied", and a reason is given for every status but "applied".
     */
    fun applyGrants(requests: List<PermissionInfo2>): List<PermissionResult> {
        val dpm = context.devicePolicyManager as DevicePolicyManager?
        val isOwner = try {
            // If the ownership check throws, the app is treated as not owner, so every request
            // becomes "unsupported" with reason not_device_owner.
            BrinoVelDeviceAdminReceiver.isDeviceOwner(context.reactContext as ReactApplicationContext)
        } catch (_: RuntimeException) {
            false
        }
        val manipulation = try {
            // Sensor grants need no admin permission when either the configured apiLevel or the
            // running SDK is below 31. From 31 up, a null dpm counts as not allowed.
            if (apiLevel < 31 || Build.VERSION.SDK_INT < 31) {
                true
            } else {
                dpm?.canAdminGrantSensorsPermissions() == true
            }
        } catch (_: RuntimeException) {
            false
        }
        // Profiles are cached per package, so several requests for one package share one lookup.
        // getOrPut treats a stored null as absent, so only found profiles are reused.
        val profileCache = mutableMapOf<String, PackageInfo2?>()
        // Sorting by package, then permission, fixes the output order whatever the input order.
        // Requests (b, CAMERA), (a, SMS), (a, CAMERA) come back as a/CAMERA, a/SMS, b/CAMERA.
        return requests.sortedWith(compareBy<PermissionInfo2> { it.packageName }.thenBy { it.permission }).map { r ->
            val pkg = r.packageName
            val permission = r.permission

            fun result(
                status: String,
                desired: String? = null,
                grantedAfterSetup: Boolean? = null,
                reason: String? = null,
            ) = PermissionResult(
                packageName = pkg,
                permission = permission,
                userId = r.userId,
                status = status,
                desired = desired,
                grantedAfterSetup = grantedAfterSetup,
                reason = reason,
            )

            // Used when setPermissionGrantState throws. It still reads back the current state and
            // permission bit, so the failure shows where the permission ended up.
            fun fail(reason: String): PermissionResult {
                val after = try {
                    context.grantState(pkg, permission)
                } catch (_: RuntimeException) {
                    null
                }
                val installedAfter = try {
                    packageStore.hasPackagePermission(pkg, permission)
                } catch (_: RuntimeException) {
                    false
                }
                return PermissionResult(
                    packageName = pkg,
                    permission = permission,
                    userId = r.userId,
                    status = "failed",
                    desired = stateName(after),
                    grantedAfterSetup = installedAfter,
                    reason = reason,
                )
            }

            if (!isOwner) {
                result("unsupported", reason = "not_device_owner")
            } else {
                // Only "default", "allow" and "deny" are accepted. Any other string, including a
                // different case, fails with reason unknown_error.
                val target = when (r.state) {
                    "default" -> DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT
                    "allow" -> DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                    "deny" -> DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED
                    else -> null
                }
                if (target == null) {
                    result("failed", reason = "unknown_error")
                } else {
                    val profile = profileCache.getOrPut(pkg) {
                        try {
                            packageStore.getPackageProfile(pkg)
                        } catch (_: RuntimeException) {
                            null
                        }
                    }
                    if (profile == null) {
                        result("app_not_installed", reason = "app_not_installed")
                    } else {
                        val reason = PermissionRules.blockReason(profile, permission, apiLevel, isOwner)
                        // A block reason is ignored only when the request resets to default a
                        // permission the profile lists in grants. A blocked "allow" or "deny"
                        // stays "unsupported".
                        if (reason != null && !(target == DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT &&
                                profile.grants.containsKey(permission))
                        ) {
                            result("unsupported", reason = reason)
                        } else if (target == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED &&
                            (PermissionConstants.specs[permission]?.let {
                                // Only grant requests are gated. Deny or default on a sensor
                                // permission still goes to the platform even when the admin cannot
                                // grant sensor permissions.
                                it.sensorGated && apiLevel >= 31 && !manipulation
                            } == true)
                        ) {
                            result("unsupported", reason = "sensors_grant_disallowed")
                        } else {
                            val ok = try {
                                // A null dpm makes ok false, and the request then fails with
                                // os_rejected after the read-backs.
                                dpm?.setPermissionGrantState(
                                    context.adminComponent as ComponentName,
                                    pkg,
                                    permission,
                                    target,
                                ) == true
                            } catch (_: SecurityException) {
                                // return@map ends only this request with a failed result; the
                                // other requests still run.
                                return@map fail("security_exception")
                            } catch (_: RuntimeException) {
                                return@map fail("unknown_error")
                            }
                            val after = try {
                                context.grantState(pkg, permission)
                            } catch (_: RuntimeException) {
                                null
                            }
                            val installedAfter = try {
                                packageStore.hasPackagePermission(pkg, permission)
                            } catch (_: RuntimeException) {
                                false
                            }
                            when {
                                // The checks run in order. A rejected call wins first. Next the
                                // read-back policy state must equal the target. Last, the package
                                // bit must agree: true after a grant, false after a deny. For
                                // example, target GRANTED with state GRANTED but bit false gives
                                // state_mismatch. A default target does not check the bit.
                                !ok -> result("failed", desired = stateName(after), grantedAfterSetup = installedAfter, reason = "os_rejected")
                                after == null || after != target -> result("failed", desired = stateName(after), grantedAfterSetup = installedAfter, reason = "state_mismatch")
                                target == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED && !installedAfter -> result("failed", desired = stateName(after), grantedAfterSetup = installedAfter, reason = "state_mismatch")
                                target == DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED && installedAfter -> result("failed", desired = stateName(after), grantedAfterSetup = installedAfter, reason = "state_mismatch")
                                else -> result("applied", desired = stateName(after), grantedAfterSetup = installedAfter)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns entries only for packages whose profile lookup succeeds, so the list can be shorter
     * than packageNames.
     */
    fun queryGrants(packageNames: List<String>): List<PackageGrantResult> {
        val store = packageStore
        val isOwner = try {
            BrinoVelDeviceAdminReceiver.isDeviceOwner(context.reactContext as ReactApplicationContext)
        } catch (_: RuntimeException) {
            false
        }
        return packageNames.mapNotNull { pkg ->
            val profile = try {
                store.getPackageProfile(pkg)
            } catch (_: RuntimeException) {
                null
            } ?: return@mapNotNull null

            val permissions = profile.grants.keys
                .filter { permission ->
                    val spec = PermissionConstants.specs[permission]
                    // Lists only permissions with a known spec that applies at this apiLevel and
                    // that are marked true in the profile's grants. Declared but ungranted
                    // permissions are left out.
                    spec != null && apiLevel >= spec.minApi && profile.grants[permission] == true
                }
                .sorted()
                .map { permission ->
                    val reason = PermissionRules.blockReason(profile, permission, apiLevel, isOwner)
                    val state: String? = if (isOwner) {
                        try {
                            // Any policy state other than granted or denied, including an
                            // unexpected value, is reported as "default". A throwing lookup gives
                            // null.
                            when (context.grantState(pkg, permission)) {
                                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED -> "granted"
                                DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED -> "denied"
                                else -> "default"
                            }
                        } catch (_: RuntimeException) {
                            null
                        }
                    } else {
                        null
                    }
                    // `state` stays null unless this app is device owner.
                    val grantedBit = try {
                        store.hasPackagePermission(pkg, permission)
                    } catch (_: RuntimeException) {
                        false
                    }
                    // canTurnOff is true exactly when PermissionRules gives no block reason.
                    PermissionEntry(
                        name = permission,
                        blockReason = reason,
                        state = state,
                        canTurnOff = reason == null,
                        grantedBit = grantedBit,
                    )
                }

            PackageGrantResult(packageName = pkg, permissions = permissions)
        }
    }

    /**
     * Maps a grant-state constant to the same names queryGrants uses; null stays null, so a failed
     * read-back keeps desired empty.
     */
    private fun stateName(state: Int?): String? = when (state) {
        null -> null
        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED -> "granted"
        DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED -> "denied"
        else -> "default"
    }
}
