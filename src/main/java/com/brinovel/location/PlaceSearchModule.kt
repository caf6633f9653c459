package com.brinovel.location

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Registered by ChildGuardPackage; JavaScript finds it as BrinoVelPlaceSearch. */
class PlaceSearchModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "BrinoVelPlaceSearch"
}
