/*
 * Tests the jobs that read the club site: the next-match widget, match reminders and the alerts
 * poll. They all run against ClubSite serving a temporary copy of the site.json resource. start()
 * writes that copy, starts the server on a free port and passes its address as the "club.site"
 * system property. The server rereads its file at every request, so a test changes site and
 * rewrites data to change what the app sees. WorkManager runs synchronously, and its test driver
 * releases delays and constraints on demand. A MainActivity supplies the messenger for
 * "hutteen/push" calls, and stop() undoes all of this, the default time zone included.
 */
package com.lantezo.app

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import club.ClubSite
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs that read the club site, against its stand-in started on a free port. */
@RunWith(RobolectricTestRunner::class)
class SiteJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own file and its own parsed
     * copy of the site.
     */
    private val data = File.createTempFile("site", ".json")
    private val site = JSONObject(javaClass.getResource("/site.json")!!.readText())
    private lateinit var server: HttpServer
    private lateinit var dart: BinaryMessenger
    private val work get() = WorkManager.getInstance(app)
    /**
     * Non-null only after initializeTestWorkManager has run in start().
     */
    private val driver get() = WorkManagerTestInitHelper.getTestDriver(app)!!
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val shade get() = shadowOf(nm)
    /**
     * Read before start() switches to UTC, so that stop() can restore it.
     */
    private val zone = TimeZone.getDefault()

    @Before fun start() {
        // The widget shows kickoff in the device's zone: the expected texts are UTC's.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        data.writeText(site.toString())
        server = ClubSite.start(data)
        System.setProperty("club.site", "http://127.0.0.1:${server.address.port}")
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Built after WorkManager is set up, so handlers that schedule work find the test
        // instance.
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
    }

    @After fun stop() {
        server.stop(0)
        System.clearProperty("club.site")
        data.delete()
        TimeZone.setDefault(zone)
    }

    /** Runs [block], then lets the main looper and the threads that it started finish. */
    private fun settled(block: () -> Unit) {
        // The threads alive before the block are remembered, so only the ones it started are
        // waited for. Each new non-daemon thread gets up to 10 s. The looper is then idled again
        // to run what those threads posted back to the main thread.
        val before = Thread.getAllStackTraces().keys
        block()
        shadowOf(Looper.getMainLooper()).idle()
        (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.forEach { it.join(10_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.body() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    // The home-screen widget.

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Reads the four TextViews of the widget's current views, in the order kicker, teams, when,
     * table.
     */
    private fun widgetTexts(id: Int) = widgets.getViewFor(id).let { v ->
        listOf(R.id.kicker, R.id.teams, R.id.`when`, R.id.table).map { v.findViewById<TextView>(it)!!.text.toString() }
    }
    /**
     * Sends the update broadcast straight to NextMatchWidget for one id and waits it out with
     * settled, so the fetch it starts has finished.
     */
    private fun update(id: Int) = settled {
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, NextMatchWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    @Test fun widgetUpdateShowsTheLiveMatchAndOpensIt() {
        val id = 5
        widgets.bindAppWidgetId(id, ComponentName(app, NextMatchWidget::class.java))
        update(id)
        // These texts are built from site.json's home data, and the kickoff shows as 18:30 because
        // the zone is UTC.
        assertEquals(listOf("مباشر الآن · الشوط الثاني", "حطين 2–1 الجيش", "14 آذار · 18:30 · الجولة 5", "الترتيب: 3 · 40 نقطة"),
            widgetTexts(id))
        // A tap on the widget's root opens MainActivity with the match's link as "url".
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget)!!.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name to "https://club.example/matches/1",
            opened.component!!.className to opened.getStringExtra("url"))
        // A failed fetch keeps what the widget shows.
        data.writeText("{}")
        // With "{}" the server answers 404 for home, and the widget keeps its old texts.
        update(id)
        assertEquals("حطين 2–1 الجيش", widgetTexts(id)[1])
    }

    @Test fun widgetRedrawsTheNextMatchOrPlaceholdersFromDart() {
        val id = 6
        widgets.bindAppWidgetId(id, ComponentName(app, NextMatchWidget::class.java))
        // With no scores, round or time label, the teams are joined by "×", "when" holds only the
        // date and the table line is empty.
        val next = JSONObject("""{"next": {"home": {"name": "حطين"}, "away": {"name": "تشرين"}, "home_score": null,
            "away_score": null, "round": null, "kickoff": "2026-03-14T18:30:00Z", "time_label": null}}""")
        assertNull(dart.call("hutteen/push", "widget", mapOf("home" to next.toString())))
        assertEquals(listOf("المباراة القادمة", "حطين × تشرين", "14 آذار", ""), widgetTexts(id))
        // An empty home gives the placeholders: the club's name and the no-near-match text.
        dart.call("hutteen/push", "widget", mapOf("home" to "{}"))
        assertEquals(listOf("حطين", "لا مباراة قريبة", "", ""), widgetTexts(id))
    }

    // Match reminders.

    private fun remind(id: Int, on: Boolean = true, kickoff: Long = System.currentTimeMillis() + 3 * 3600_000L) =
        dart.call("hutteen/push", "remind",
            mapOf("id" to id, "title" to "مباراة $id", "url" to "https://club.example/matches/$id", "kickoff" to kickoff, "on" to on))

    /**
     * remind replies with the ids still pending, each under unique work "reminder-<id>". Releasing
     * the initial delay runs the job at once. After that no reminder is pending, and a
     * notification tagged "reminder-<id>" with id 1 is shown.
     */
    private fun remindAndFire(id: Int): Notification {
        assertEquals(listOf(id), remind(id))
        val job = work.getWorkInfosForUniqueWork("reminder-$id").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, job.state)
        driver.setInitialDelayMet(job.id)
        assertEquals(emptyList<Int>(), dart.call("hutteen/push", "reminders"))
        return shade.getNotification("reminder-$id", 1)
    }

    @Test fun reminderShowsOurStartersOrAPlainNotice() {
        // Ids 1 and 2 list the club's starters from the site. Id 3 gives a one-hour notice with
        // venue and competition. Id 9 uses the title passed to remind and a fixed text.
        remindAndFire(1).let { assertEquals("تشكيلة النادي: حطين × الجيش" to "أحمد، سامر", it.title() to it.body()) }
        remindAndFire(2).let { assertEquals("تشكيلة النادي: الوحدة × حطين" to "سامر", it.title() to it.body()) }
        remindAndFire(3).let { assertEquals("بعد ساعة: حطين × تشرين" to "ملعب الباسل · الدوري", it.title() to it.body()) }
        remindAndFire(9).let { assertEquals("بعد ساعة: مباراة 9" to "تبدأ المباراة بعد ساعة.", it.title() to it.body()) }
    }

    @Test fun reminderOffOrPastIsCancelled() {
        remind(1)
        // Turning a reminder off cancels its work and leaves nothing pending.
        assertEquals(emptyList<Int>(), remind(1, on = false))
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("reminder-1").get().single().state)
        // A kickoff already in the past enqueues no work at all.
        assertEquals(emptyList<Int>(), remind(2, kickoff = System.currentTimeMillis() - 1))
        assertTrue(work.getWorkInfosForUniqueWork("reminder-2").get().isEmpty())
    }

    // Sync without push, and the alerts poll.

    private val prefs get() = app.getSharedPreferences("topics", Context.MODE_PRIVATE)
    /**
     * The poll is a single unique work named "alerts".
     */
    private fun poll() = work.getWorkInfosForUniqueWork("alerts").get().single()
    /**
     * Meeting the period delay and then the constraints runs one round of the poll.
     */
    private fun runPoll() = poll().id.let { driver.setPeriodDelayMet(it); driver.setAllConstraintsMet(it) }

    @Test fun syncWithoutPlayServicesSchedulesThePollOnce() {
        // Without the Play-services shadow, sync replies false, stores the wanted topics and
        // schedules the poll.
        settled { assertEquals(false, dart.call("hutteen/push", "sync", mapOf("topics" to listOf("news", "women")))) }
        assertEquals(setOf("news", "women"), prefs.getStringSet("wanted", null))
        val first = poll().id
        settled { dart.call("hutteen/push", "sync", mapOf("topics" to listOf("news"))) }
        // A second sync keeps the same work id, so the poll is not replaced.
        assertEquals(first, poll().id)
    }

    @Test fun pollPostsNewAlertsWithdrawsAndEditsShownOnes() {
        AlertsWorker.schedule(app)
        driver.setAllConstraintsMet(poll().id)
        // The first round only sets the cursor "since" to 2 and posts nothing.
        assertEquals(2L, prefs.getLong("since", 0))
        assertTrue(shade.allNotifications.isEmpty())

        // Two alerts are shown directly, so the next round has one tag to withdraw and one to
        // edit.
        Notifications.show(app, Alert("", "club", "قديم", "", "", "old", null))
        Notifications.show(app, Alert("", "club", "باق", "", "", "kept", null))
        // n3, on "news", gets posted; w4, on "women", does not.
        site.getJSONArray("alerts").put(JSONObject("""{"at": 3, "topic": "news", "tag": "n3", "title": "جديد"}"""))
            .put(JSONObject("""{"at": 4, "topic": "women", "tag": "w4", "title": "غير متابع"}"""))
        site.put("withdrawn", org.json.JSONArray("""[{"at": 5, "tag": "old"}]"""))
            .put("edited", org.json.JSONArray("""[{"at": 6, "tag": "kept", "title": "معدل"}, {"at": 6, "tag": "gone", "title": "معدل"}]"""))
        data.writeText(site.toString())
        runPoll()
        assertEquals(setOf("n3", "kept"), nm.activeNotifications.map { it.tag }.toSet())
        val edited = shade.getNotification("kept", 1)
        assertEquals("معدل", edited.title())
        assertTrue(edited.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
        assertEquals(6L, prefs.getLong("since", 0))

        // The cursor never moves back, and a failed fetch retries without moving it.
        prefs.edit().putLong("since", 50).apply()
        // A round whose latest "at" is 6 leaves a cursor of 50 unchanged.
        runPoll()
        assertEquals(50L, prefs.getLong("since", 0))
        server.stop(0)
        // With the server stopped, the fetch fails. The work is retried (runAttemptCount 1) and
        // the cursor stays where it was.
        runPoll()
        assertEquals(1, poll().runAttemptCount)
        assertEquals(50L, prefs.getLong("since", 0))
    }
}
