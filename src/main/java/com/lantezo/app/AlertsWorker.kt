package com.lantezo.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * A periodic job that polls the server's alerts endpoint with the device's followed topics
 * plus `since` (its cursor), posts each new matching alert itself, then advances the cursor.
 * The cursor lives in SharedPreferences so it survives process death.
 *
 * A first run (`since` = 0) records the server's latest WITHOUT posting the backlog.
 */
class AlertsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val prefs = ctx.getSharedPreferences("topics", Context.MODE_PRIVATE)
        val since = prefs.getLong("since", 0L)
        return try {
            val data = Site.get(ctx, "alerts", mapOf(
                "topics" to Topics.followed(ctx).joinToString(","),
                "since" to since.toString(),
            ))
            // Without "latest" the cursor stays where it was.
            val latest = data.optLong("latest", since)
            // Adopt-on-first-run: no since -> no backlog notification storm.
            if (since > 0L) {
                val items = data.optJSONArray("items")
                // Posted in reverse order of the server's list.
                for (i in ((items?.length() ?: 0) - 1) downTo 0) {
                    // The !! cannot fail: a null array makes the range -1 downTo 0, which runs
                    // zero times.
                    val o = items!!.getJSONObject(i)
                    // JSON null and absent keys both reach Alert.from as null, so its defaults
                    // apply.
                    Notifications.show(ctx, Alert.from { k -> if (o.isNull(k)) null else o.optString(k) })
                }
            }
            // A withdrawn alert is removed from the notification shade.
            val withdrawn = data.optJSONArray("withdrawn")
            // Withdrawals are cancelled even on a first run, when no items were posted.
            for (i in 0 until (withdrawn?.length() ?: 0)) {
                Notifications.cancel(ctx, withdrawn!!.getString(i))
            }
            val edited = data.optJSONArray("edited")
            for (i in 0 until (edited?.length() ?: 0)) {
                val o = edited!!.getJSONObject(i)
                val alert = Alert.from { k -> if (o.isNull(k)) null else o.optString(k) }
                // Only an alert still in the shade is re-posted silently; a dismissed one stays
                // dismissed.
                if (Notifications.isShown(ctx, alert.tag)) Notifications.show(ctx, alert,
                    quiet = true)
            }
            // monotonic: two overlapping runs can't rewind the cursor
            prefs.edit().putLong("since", maxOf(latest, since)).apply()
            Result.success()
        } catch (_: Exception) {
            // Any failure, network included, leaves the cursor unsaved, so the same alerts are
            // fetched again on retry.
            Result.retry()
        }
    }

    companion object {
        const val NAME = "alerts"

        /** Schedules the 15-minute poll; KEEP means re-calling never resets the timer. */
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequest.Builder(AlertsWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
