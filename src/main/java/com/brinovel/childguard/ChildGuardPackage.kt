/*
 * Registers the app's native modules with React Native as one package. Each call to
 * createNativeModules builds a new instance of every module with the given application context,
 * and JavaScript finds each module by the name it returns from getName.
 */
package com.brinovel.childguard

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.brinovel.alerts.AlertCryptoModule
import com.brinovel.attestation.AttestationModule
import com.brinovel.brand.FABrandInfoModule
import com.brinovel.communications.CommunicationsModule
import com.brinovel.deviceactions.DeviceActionsModule
import com.brinovel.homenetwork.HomeNetworkProbeModule
import com.brinovel.homenetwork.VpnConfigPickerModule
import com.brinovel.legacycleanup.LegacyTagCleanupModule
import com.brinovel.location.PlaceSearchModule
import com.brinovel.management.permissions.AppPermissionsModule
import com.brinovel.media.MediaSafetyModule
import com.brinovel.motion.MotionActivityModule
import com.brinovel.notifications.MonitoringStatusModule
import com.brinovel.notifications.NotificationStatusModule
import com.brinovel.ocr.OcrModule
import com.brinovel.petphoto.PetPhotoPickerModule
import com.brinovel.zensanix.ZensaNixModule
import com.brinovel.youtube.YouTubeModule

class ChildGuardPackage : ReactPackage {
    /**
     * Every module is created here with the shared context. A module class left out of this list
     * is never constructed and cannot be reached from JS, so a new module must be added here.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        ChildGuardModule(reactContext),
        YouTubeModule(reactContext),
        NotificationStatusModule(reactContext),
        CommunicationsModule(reactContext),
        MediaSafetyModule(reactContext),
        HomeNetworkProbeModule(reactContext),
        AppPermissionsModule(reactContext),
        AlertCryptoModule(reactContext),
        AttestationModule(reactContext),
        ZensaNixModule(reactContext),
        MonitoringStatusModule(reactContext),
        OcrModule(reactContext),
        DeviceActionsModule(reactContext),
        VpnConfigPickerModule(reactContext),
        PetPhotoPickerModule(reactContext),
        LegacyTagCleanupModule(reactContext),
        MotionActivityModule(reactContext),
        PlaceSearchModule(reactContext),
        FABrandInfoModule(reactContext)
    )

    /**
     * An empty list, so this package registers no native UI components, only modules.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
