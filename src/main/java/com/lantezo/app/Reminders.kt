package com.lantezo.app

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Local match reminders: one unique WorkManager job per match fires BEFORE
 * kickoff; pending ones are kept in prefs as "m<id>" -> kickoff millis.
 */
object Reminders {
    const val BEFORE = 60 * 60 * 1000L // one hour before kickoff

    private const val PREFS = "reminders"
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Ids of matches whose reminder is still pending. */
    fun all(context: Context): List<Int> {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        // An entry stays while kickoff > now - BEFORE, i.e. until an hour after kickoff: kickoff
        // 18:00 is listed until 19:00. Non-Long values count as 0 and drop out.
        val live = prefs.all.filterValues { (it as? Long ?: 0L) > now - BEFORE }
        return live.keys.mapNotNull { it.removePrefix("m").toIntOrNull() }
    }

    /** Schedules a reminder for (kickoff - BEFORE), or cancels it. */
    fun set(context: Context, id: Int, title: String, url: String, kickoff: Long, on: Boolean) {
        val work = WorkManager.getInstance(context)
        // A kickoff already past, or switching off, clears both the stored entry and the job.
        if (!on || kickoff <= System.currentTimeMillis()) {
            prefs(context).edit().remove("m$id").apply()
            work.cancelUniqueWork("reminder-$id")
            return
        }
        prefs(context).edit().putLong("m$id", kickoff).apply()
        // With kickoff in 3 h the delay is 2 h. With kickoff in 30 min it goes negative and is
        // clamped to 0, so the reminder fires at once.
        val delay = (kickoff - BEFORE - System.currentTimeMillis()).coerceAtLeast(0)
        // REPLACE means setting the same match again swaps the pending job for one with the new
        // time.
        work.enqueueUniqueWork(
            "reminder-$id",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(ReminderWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(
                    Data.Builder().putInt("id", id).putString("title", title).putString("url", url).build(),
                ).build(),
        )
    }

    /** Forget a fired reminder. */
    fun forget(context: Context, id: Int) {
        prefs(context).edit().remove("m$id").apply()
    }
}
