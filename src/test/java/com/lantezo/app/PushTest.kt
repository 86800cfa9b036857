/*
 * Tests how PushService handles FCM messages and topic syncing. deliver() builds the message
 * Bundle by hand and passes it straight to onMessageReceived. shown() then reads back, by tag,
 * what NotificationManager holds, so each test checks the notification that one message left. The
 * sync test installs the Play-services shadow, a synchronous test WorkManager and a FirebaseApp,
 * then reads the "topics" preferences to see which topics ended up subscribed.
 */
package com.lantezo.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The test's stand-in for Google Play services being present on the phone. */
@Implements(GoogleApiAvailabilityLight::class)
class PlayServicesPresent {
    @Implementation fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
}

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * create() runs onCreate once, and the same service instance takes every message of a test.
     */
    private val push = Robolectric.buildService(PushService::class.java).create().get()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!

    /** A message as FCM delivers it: data fields, and "gcm.notification." ones for its payload. */
    private fun deliver(vararg fields: Pair<String, String>) =
        push.onMessageReceived(RemoteMessage(Bundle().apply { fields.forEach { (k, v) -> putString(k, v) } }))

    /**
     * Null when no active notification has the tag, as after a withdraw.
     */
    private fun shown(tag: String): Notification? = nm.activeNotifications.find { it.tag == tag }?.notification

    @Test fun newAlertIsPostedWithThePayloadsTitleAndPicture() {
        // A local server on a free port serves the app's own notification icon, so the image URL
        // yields real PNG bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/pic.png") { ex ->
            val png = File("src/main/res/drawable/ic_notification.png").readBytes()
            ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            deliver("tag" to "n1", "channel" to "news", "body" to "فوز حطين", "url" to "",
                "gcm.n.e" to "1", "gcm.notification.title" to "خبر", "gcm.notification.body" to "غير هذا",
                "gcm.notification.image" to "http://127.0.0.1:${server.address.port}/pic.png")
        } finally {
            // The server stops right after delivery, yet the picture is checked below, so it must
            // be fetched before onMessageReceived returns.
            server.stop(0)
        }
        val n = shown("n1")!!
        assertEquals("news", n.channelId)
        assertEquals("خبر" to "فوز حطين", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to
            n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE))
        // On the "news" channel the priority stays at the default.
        @Suppress("DEPRECATION") assertEquals(Notification.PRIORITY_DEFAULT, n.priority)
        assertEquals("https://club.example", shadowOf(n.contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test fun liveMatchKindsStayOngoing() {
        // A "goal" on the "matches" channel stays ongoing, times out after 3 × 60 × 60 × 1000 =
        // 10,800,000 ms, takes high priority and opens its url. An "end" is not ongoing.
        deliver("tag" to "g1", "channel" to "matches", "kind" to "goal", "title" to "هدف", "url" to "https://club.example/matches/1")
        deliver("tag" to "e1", "channel" to "matches", "kind" to "end", "title" to "النهاية")
        val goal = shown("g1")!!
        assertTrue(goal.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(3 * 60 * 60 * 1000L, goal.timeoutAfter)
        @Suppress("DEPRECATION") assertEquals(Notification.PRIORITY_HIGH, goal.priority)
        assertEquals("https://club.example/matches/1", shadowOf(goal.contentIntent).savedIntent.getStringExtra("url"))
        assertEquals(0, shown("e1")!!.flags and Notification.FLAG_ONGOING_EVENT)
    }

    @Test fun withdrawAndEditOnlyWhileShown() {
        deliver("tag" to "a", "title" to "أول")
        // An edit of a shown tag replaces its title and sets only-alert-once, so it does not sound
        // again.
        deliver("tag" to "a", "action" to "edit", "title" to "معدل")
        val edited = shown("a")!!
        assertEquals("معدل", edited.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(edited.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
        deliver("tag" to "a", "action" to "withdraw")
        assertNull(shown("a"))
        // After the withdraw the tag is gone, and an edit for it posts nothing.
        deliver("tag" to "a", "action" to "edit", "title" to "معدل")
        assertNull(shown("a"))
    }

    @Test @Config(shadows = [PlayServicesPresent::class])
    fun syncWithPushSubscribesTheDifferenceAndCancelsThePoll() {
        // The synchronous executor makes enqueue and cancel take effect before the call returns,
        // so work states can be read at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val prefs = app.getSharedPreferences("topics", Context.MODE_PRIVATE)
        // Before a FirebaseApp exists, sync subscribes nothing and leaves "subscribed" unset.
        Topics.sync(app, setOf("news"))
        assertEquals(null, prefs.getStringSet("subscribed", null))
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1")
            .setProjectId("test").setApiKey("AIzaTest").build())
        Topics.sync(app, setOf("news", "women"))
        // "recall" is added on top of the wanted topics, and syncing with push cancels the
        // "alerts" poll.
        assertEquals(setOf("news", "women", "recall"), prefs.getStringSet("subscribed", null))
        assertEquals(WorkInfo.State.CANCELLED,
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("alerts").get().single().state)
        // An empty set unsubscribes everything except "recall".
        Topics.sync(app, emptySet())
        assertEquals(setOf("recall"), prefs.getStringSet("subscribed", null))
        prefs.edit().putStringSet("wanted", setOf("women")).apply()
        // A new token resubscribes from the "wanted" preference, again with "recall" added.
        push.onNewToken("token")
        assertEquals(setOf("women", "recall"), prefs.getStringSet("subscribed", null))
    }
}
