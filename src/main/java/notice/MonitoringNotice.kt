/*
 * Posts an ongoing, low-importance notification telling the phone's user that it is monitored. On
 * Android O and later, register must run before show, because show builds against the channel that
 * register creates. Below O there is no channel and the plain builder is used. Both calls return
 * quietly when the notification service is unavailable.
 */
package notice

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.brinovel.R

/** The ongoing notification that tells the person using this phone that it is monitored. */
object MonitoringNotice {
    /**
     * The channel that register creates and the builder in show both use this id, so changing it
     * on one side alone leaves the notification without its channel.
     */
    private const val CHANNEL = "brinovel.monitoring"
    private const val NOTIFICATION_ID = 4414

    /** Creates the indicator's notification channel. */
    fun register(app: Application) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, app.getString(R.string.monitoring_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
    }

    /** Shows the indicator. */
    fun show(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The constructor without a channel is deprecated from O on, and it is reached only below
        // O.
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL)
        } else {
            Notification.Builder(context)
        }
        val notification = builder
            .setContentTitle(context.getString(R.string.monitoring_notice_title))
            .setContentText(context.getString(R.string.monitoring_notice_text))
            .setSmallIcon(context.applicationInfo.icon)
            .setOngoing(true)
            .build()
        // Posting again under this fixed id replaces the earlier indicator instead of adding a
        // second one.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
