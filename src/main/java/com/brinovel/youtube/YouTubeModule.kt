package com.brinovel.youtube

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Registered by ChildGuardPackage; JavaScript finds it as BrinoVelYouTube. */
class YouTubeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "BrinoVelYouTube"
}
