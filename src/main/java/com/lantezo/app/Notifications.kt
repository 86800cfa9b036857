/*
 * Posts, replaces, cancels and looks up status-bar alerts, each keyed by its alert's tag with the
 * fixed id 1. show makes sure the three channels exist, builds a notification whose tap opens
 * MainActivity with the alert's url, and posts it under the tag, so a second alert with the same
 * tag replaces the first. cancel and isShown use the same tag and id pair, so all three must keep
 * id 1 in step. createChannels may run many times, because show calls it on every post.
 */
package com.lantezo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object Notifications {
    fun createChannels(context: Context) {
        // With no notification manager available, no channels are made and nothing fails.
        val manager =
            context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists keeps the user's settings for it, so repeat
        // calls only refresh names and descriptions.
        manager.createNotificationChannels(
            listOf(
                NotificationChannel("matches", "المباريات", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "التشكيلة وصافرة البداية والأهداف والنتيجة" },
                NotificationChannel("news", "الأخبار", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "الأخبار لحظة نشرها" },
                NotificationChannel("club", "إعلانات النادي", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "إعلانات النادي المهمة" },
            ),
        )
    }

    /** One notification per tag: a repeat update rebuilds it in place
     *  instead of stacking up in the shade. */
    fun show(context: Context, alert: Alert, picture: Bitmap? = null, quiet: Boolean = false) {
        // When the user has turned notifications off, nothing is built or posted, not even the
        // channels.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        createChannels(context)
        val open = Intent(context, MainActivity::class.java)
            .putExtra("url", alert.url.ifEmpty { "https://club.example" })
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code below is the tag's hash, so FLAG_UPDATE_CURRENT lets a later alert with
        // the same tag swap in its own url.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // alert.channel must be one of the ids created above, or the post goes nowhere on devices
        // that use channels.
        val builder = NotificationCompat.Builder(context, alert.channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.hutteen))
            .setContentTitle(alert.title)
            .setContentText(alert.body)
            .setAutoCancel(true)
            .setPriority(
                // News gets default priority; every other channel is high.
                if (alert.channel == "news") NotificationCompat.PRIORITY_DEFAULT
                else NotificationCompat.PRIORITY_HIGH,
            )
            // A quiet update replaces the notification without sound or vibration.
            .setDefaults(if (quiet) 0 else NotificationCompat.DEFAULT_ALL)
            .setOnlyAlertOnce(quiet)
            .setSilent(quiet)
            .setContentIntent(PendingIntent.getActivity(context, alert.tag.hashCode(), open, flags))
        if (alert.channel == "matches") {
            // Match notifications show on the lock screen.
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
            // Live states stay ongoing (not swipeable) for up to three hours.
            if (alert.kind == "kickoff" || alert.kind == "goal") {
                // 3 * 60 * 60 * 1000 = 10,800,000 ms; after that the system drops the
                // notification, which otherwise cannot be swiped away.
                builder.setOngoing(true).setAutoCancel(false).setTimeoutAfter(3 * 60 * 60 * 1000L)
            }
        }
        // BigTextStyle lets a long body expand in full, while with a picture the body moves to the
        // summary line.
        if (picture != null) builder
            .setStyle(NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(alert.body))
        else builder.setStyle(NotificationCompat.BigTextStyle().bigText(alert.body))
        try {
            // A SecurityException, such as a missing posting permission, is swallowed, so the
            // alert is lost but the caller carries on.
            NotificationManagerCompat.from(context).notify(alert.tag, 1, builder.build())
        } catch (ignored: SecurityException) {
        }
    }

    fun cancel(context: Context, tag: String) {
        // Removes only the notification posted under this tag with id 1.
        NotificationManagerCompat.from(context).cancel(tag, 1)
    }

    /** True while this tag's notification still sits in the shade. */
    fun isShown(context: Context, tag: String): Boolean = try {
        // activeNotifications lists only this app's posts, and a missing manager gives false.
        context.getSystemService(NotificationManager::class.java)
            ?.activeNotifications
            ?.any { it.tag == tag && it.id == 1 } ?: false
    } catch (e: Exception) {
        // Any failure to read the shade counts as not shown, so an edit for this tag is dropped.
        false
    }
}
