/*
 * Runs once per scheduled match. It fetches the match from Site, then builds either a lineup alert
 * listing the starters of the side flagged "us" or a plain reminder giving venue and competition.
 * Either way it posts under tag "reminder-<id>", removes the pending entry through
 * Reminders.forget and reports success, even when the fetch failed and only the queued title is
 * left.
 */
package com.lantezo.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Fires at (kickoff - BEFORE): shows our starting XI when the lineup is out,
 *  or a plain "starts in 1 hour" notice; then forgets itself. */
class ReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val id = inputData.getInt("id", 0)
        val title = inputData.getString("title").orEmpty()
        val url = inputData.getString("url").orEmpty()

        // Any network or parse error gives a null match, so the plain reminder with the queued
        // title is shown instead of a retry.
        val match = try {
            Site.get(applicationContext, "matches/$id").optJSONObject("match")
        } catch (e: Exception) {
            null
        }
        // The home side is used only when it is flagged "us"; in every other case, even a null
        // match, "away" is read.
        val side = if (match?.optJSONObject("home")?.optBoolean("us") == true) "home" else "away"
        val starters = match?.optJSONObject("lineups")?.optJSONObject(side)?.optJSONArray("starters")
        // Entries with a missing or empty name are skipped, so 11 starters with one blank name
        // give 10 names.
        val names = (0 until (starters?.length() ?: 0)).mapNotNull {
            starters?.optJSONObject(it)?.optString("name")?.takeIf(String::isNotEmpty)
        }
        val fixture = match?.let {
            "${it.optJSONObject("home")?.optString("name")} × ${it.optJSONObject("away")?.optString("name")}"
        } ?: title

        val alert = if (names.isNotEmpty()) Alert(
            kind = "lineup", channel = "matches", title = "تشكيلة النادي: $fixture",
            body = names.joinToString("، "), url = url, tag = "reminder-$id", image = null,
        ) else {
            // org.json turns a JSON null into the text "null", so that value is left out along
            // with an empty venue.
            val venue = match?.optString("venue")?.takeIf { it.isNotEmpty() && it != "null" }
            val competition = match?.optString("competition")?.takeIf { it.isNotEmpty() }
            Alert(
                kind = "reminder", channel = "matches", title = "بعد ساعة: $fixture",
                body = listOfNotNull(venue, competition).joinToString(" · ")
                    .ifEmpty { "تبدأ المباراة بعد ساعة." },
                url = url, tag = "reminder-$id", image = null,
            )
        }
        Notifications.show(applicationContext, alert)
        // The entry is forgotten only after posting, so Reminders.all lists this match until the
        // alert is out.
        Reminders.forget(applicationContext, id)
        return Result.success()
    }
}
