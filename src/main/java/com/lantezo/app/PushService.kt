package com.lantezo.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Data fields win. Title and body fall back to the notification payload, and every other
        // key comes only from data.
        fun field(key: String) =
            data[key] ?: if (key == "title") message.notification?.title
            else if (key == "body") message.notification?.body else null
        val alert = Alert.from(::field)
        when (data["action"]) {
            // The item was withdrawn: take its notification down.
            "withdraw" -> {
                Notifications.cancel(this, alert.tag)
                return
            }
            // An update: rebuild the notification silently if it is still
            // in the shade; one already dismissed stays gone.
            "edit" -> {
                if (Notifications.isShown(this, alert.tag))
                    Notifications.show(this, alert, Site.picture(alert.image), quiet = true)
                return
            }
        }
        // Only new alerts fall back to the payload's image. Edits use alert.image alone.
        val image = alert.image ?: message.notification?.imageUrl?.toString()
        Notifications.show(this, alert, Site.picture(image))
    }

    override fun onNewToken(token: String) {
        // A new token needs its topics subscribed again.
        getSharedPreferences("topics", Context.MODE_PRIVATE).edit().remove("subscribed").apply()
        Topics.sync(this)
    }
}
