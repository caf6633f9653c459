package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The location-sharing notification channel and builders for it (Android O and later). */
object LocationChannel {
    const val CHANNEL_ID = "brinovel.location"

    fun createChannel(name: String): NotificationChannel =
        NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)

    /** A quiet channel: no badge, no sound, no vibration. */
    fun configureChannel(channel: NotificationChannel) {
        channel.setShowBadge(false)
        channel.setSound(null, null)
        channel.enableVibration(false)
    }

    fun builderFor(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)
}
