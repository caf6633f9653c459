package com.brinovel.homenetwork

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Registered by ChildGuardPackage; JavaScript finds it as BrinoVelHomeNetworkProbe. */
class HomeNetworkProbeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "BrinoVelHomeNetworkProbe"
}
