package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundCompat {
    /** Enters the foreground as a location service (the type API 34 requires). */
    fun start(service: Service, notification: Notification) {
        service.startForeground(4413, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }
}
