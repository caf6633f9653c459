package tracker

import com.brinovel.location.FamilyLocationService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/** Hands the fixes of one request to the store, only while the service still serves [epoch]. */
class FixCallback(private val service: FamilyLocationService, private val epoch: Long) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        if (service.epoch != epoch) return
        LocationTrackerStore.handleLocations(service, result.locations)
    }
}
