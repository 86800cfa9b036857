/*
 * Builds the home-screen widget's RemoteViews from a home JSON document, both on system update
 * broadcasts and when the app pushes fresh data through refresh. onUpdate fetches the document
 * through Site.get on a background thread and keeps the broadcast alive with goAsync. refresh
 * draws at once from JSON the caller supplies. views picks the live match over the next one,
 * formats teams, score, kickoff and round, adds the club's table row, and sets a tap that opens
 * MainActivity with the match's "url" extra.
 */
package com.lantezo.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

/// Home-screen widget showing the live or next match and the club's table position.
class NextMatchWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Load off the main thread; goAsync keeps the broadcast alive until finish().
        val pending = goAsync()
        Thread {
            try {
                // A failed or null fetch returns without updating, so the widgets keep their last
                // drawing. The finally block still runs on every path, so finish() is always
                // called.
                val home = try { Site.get(context, "home") } catch (_: Exception) { null } ?: return@Thread
                val views = views(context, home)
                // One RemoteViews is shared by all placed widget IDs.
                ids.forEach { manager.updateAppWidget(it, views) }
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun views(context: Context, home: JSONObject): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.widget_next)

        // Live first, otherwise next.
        val live = home.optJSONArray("live")?.takeIf { it.length() > 0 }?.optJSONObject(0)
        // An empty live array counts as no live match; the first live entry wins over next.
        val next = live ?: home.optJSONObject("next")

        // NEW_TASK is needed because the launch comes from a widget rather than from an activity.
        val open = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (next != null) {
            // optString gives "" when the match has no url; MainActivity reads this same "url"
            // extra.
            open.putExtra("url", next.optString("url"))
            val homeName = next.optJSONObject("home")?.optString("name").orEmpty()
            val awayName = next.optJSONObject("away")?.optString("name").orEmpty()
            // A score is shown only when both scores are non-null, so 2 and 1 give "Home 2–1
            // Away". Otherwise the team names are joined by "×".
            val scored = !next.isNull("home_score") && !next.isNull("away_score")
            v.setTextViewText(
                R.id.kicker,
                if (live != null) "مباشر الآن · ${next.optString("status_label")}" else "المباراة القادمة"
            )
            val head = if (scored)
                "$homeName ${next.optInt("home_score")}–${next.optInt("away_score")} $awayName"
            else "$homeName × $awayName"
            v.setTextViewText(R.id.teams, head)
            // optString returns the text "null" for a JSON null, so that value is dropped here.
            val round = next.optString("round").takeIf { it != "null" }.orEmpty()
            val clock = clock(next)
            // Empty parts are skipped so no stray separator appears; a clock with no round shows
            // just the clock.
            v.setTextViewText(R.id.`when`, listOf(clock, round).filter { it.isNotEmpty() }.joinToString(" · "))
        } else {
            v.setTextViewText(R.id.kicker, "حطين")
            v.setTextViewText(R.id.teams, "لا مباراة قريبة")
            v.setTextViewText(R.id.`when`, "")
        }

        // The club's table position; blank when it is not in the table.
        val rows = home.optJSONObject("table")?.optJSONArray("rows")
        // Picks the first row whose club has us == true. A missing table or rows list gives an
        // empty list and so no match.
        val me = (0 until (rows?.length() ?: 0)).mapNotNull { rows?.optJSONObject(it) }
            .find { it.optJSONObject("club")?.optBoolean("us") == true }
        if (me != null) {
            v.setTextViewText(R.id.table, "الترتيب: ${me.optInt("position")} · ${me.optInt("points")} نقطة")
        } else {
            v.setTextViewText(R.id.table, "")
        }

        // The fixed request code 7 with UPDATE_CURRENT reuses one PendingIntent and replaces its
        // url extra on each render. FLAG_IMMUTABLE is required for PendingIntents on API 31 and
        // later.
        v.setOnClickPendingIntent(
            R.id.widget,
            PendingIntent.getActivity(
                context, 7, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        return v
    }

    /// Kickoff date in local time, with the hour when a time label is given; falls back to date_label.
    private fun clock(f: JSONObject): String {
        // A missing kickoff gives "" and a JSON null gives "null"; both fall back to date_label.
        val kickoff = f.optString("kickoff")
        if (kickoff.isEmpty() || kickoff == "null") return f.optString("date_label")
        return try {
            // Kickoff is shifted into the device zone, so 18:30+03:00 on a +01:00 device shows
            // 16:30.
            val at = OffsetDateTime.parse(kickoff).atZoneSameInstant(ZoneId.systemDefault())
            val months = listOf("كانون الثاني", "شباط", "آذار", "نيسان", "أيار", "حزيران",
                "تموز", "آب", "أيلول", "تشرين الأول", "تشرين الثاني", "كانون الأول")
            // The months list is indexed by monthValue - 1, mapping months 1 to 12 onto indexes 0
            // to 11.
            val base = "${at.dayOfMonth} ${months[at.monthValue - 1]}"
            // Only the presence of time_label matters here: it decides whether the hour is
            // appended, and its text is never used.
            if (f.isNull("time_label")) base
            else base + String.format(" · %02d:%02d", at.hour, at.minute)
        } catch (_: Exception) {
            // An unparsable kickoff also falls back to date_label.
            f.optString("date_label")
        }
    }

    companion object {
        /// Redraws every placed widget from the given home document.
        fun refresh(context: Context, home: JSONObject) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, NextMatchWidget::class.java))
            // With no placed widgets, nothing is built.
            if (ids.isEmpty()) return
            // A throwaway provider instance is used only to call views, and the redraw runs on the
            // caller's thread.
            val views = NextMatchWidget().views(context, home)
            ids.forEach { manager.updateAppWidget(it, views) }
        }
    }
}
