package com.brinovel.management.permissions

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Registered by ChildGuardPackage; JavaScript finds it as BrinoVelAppPermissions. */
class AppPermissionsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "BrinoVelAppPermissions"
}
