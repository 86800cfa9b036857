package com.lantezo.app

import android.content.Context
import android.content.SharedPreferences

import androidx.work.WorkManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Subscribes the topic alert service (FCM push, with a WorkManager fallback for devices
 * without Google Play services) to the topics the user wants.
 * The "recall" topic is always subscribed.
 */
object Topics {
    private const val PREFS = "topics"
    const val RECALL = "recall"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Topics the user has chosen (defaults to "all" and "news"). */
    fun followed(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("wanted", setOf("all", "news")) ?: emptySet()

    /** Whether Firebase/FCM is initialized and Google Play services can deliver push. */
    fun pushReady(ctx: Context): Boolean = try {
        (FirebaseApp.getApps(ctx).isNotEmpty() || FirebaseApp.initializeApp(ctx) != null) &&
            GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
    } catch (_: Throwable) { false }

    /** Idempotent: (un)subscribe to match the current choice; recall is forced on. */
    fun sync(ctx: Context, wanted: Set<String>? = null) {
        // Null keeps the saved choice; an empty set is stored and leaves only recall. apply()
        // updates the in-memory prefs at once, so followed() below reads the new set.
        if (wanted != null) prefs(ctx).edit().putStringSet("wanted", wanted).apply()
        // RECALL is added here rather than stored, so it is never saved as a user choice yet is
        // always subscribed; e.g. wanted {"news"} gives {"news", "recall"}.
        val desired = followed(ctx) + RECALL

        // No Google Play services -> FCM can't deliver; run the on-device fallback instead.
        if (!pushReady(ctx)) { AlertsWorker.schedule(ctx); return }

        try {
            val fcm = FirebaseMessaging.getInstance()
            // Diffing against the last stored set means repeat calls send no requests; on first
            // run every desired topic is subscribed.
            val current = prefs(ctx).getStringSet("subscribed", emptySet()) ?: emptySet()
            (desired - current).forEach { fcm.subscribeToTopic(it) }
            (current - desired).forEach { fcm.unsubscribeFromTopic(it) }
            prefs(ctx).edit().putStringSet("subscribed", desired).apply()
            WorkManager.getInstance(ctx).cancelUniqueWork(AlertsWorker.NAME)
        } catch (_: Throwable) {
            // Firebase unavailable -> fall back to on-device checks.
            AlertsWorker.schedule(ctx)
        }
    }
}
