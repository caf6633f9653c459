package com.brinovel.communications

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Registered by ChildGuardPackage; JavaScript finds it as BrinoVelCommunications. */
class CommunicationsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "BrinoVelCommunications"
}
