/*
 * Robolectric tests that launch MainActivity and drive its two method channels, "hutteen/device"
 * and "hutteen/push", through the stub messenger that plays Dart. They check the replies, what the
 * activity sends back to Dart and the intents it starts. Every test launches its own activity
 * through launch(). device() wraps one call on the device channel, so a test gets both the reply
 * and the single intent that call started. Setup such as a fake browser goes through the shadow
 * package manager before the call, and a changed default time zone is put back in finally.
 */
package com.lantezo.app

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import java.io.File
import java.util.TimeZone
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity from a launcher intent and runs setup(), so onCreate has already
     * registered the channel handlers when dart() is used. A non-null url is added as the "url"
     * extra, the link the app hands over to Dart.
     */
    private fun launch(url: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            .apply { if (url != null) putExtra("url", url) }).setup()

    private fun MainActivity.dart(): BinaryMessenger = flutterEngine.dartExecutor.binaryMessenger

    @Test fun launchCreatesChannelsAndAsksOnce() {
        val first = launch().get()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // Importances are NotificationManager levels: 4 is IMPORTANCE_HIGH, for "matches" and
        // "club", and 3 is IMPORTANCE_DEFAULT, for "news".
        assertEquals(mapOf("matches" to 4, "news" to 3, "club" to 4),
            nm.notificationChannels.associate { it.id to it.importance })
        // The first launch asks for POST_NOTIFICATIONS and for nothing else.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).lastRequestedPermission?.requestedPermissions?.single())
        // A second launch in the same test must ask for nothing.
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test fun linkIsHandedOverOnceThenLaterLinksAreSent() {
        val controller = launch("https://club.example/m/1")
        val dart = controller.get().dart()
        // "opened" gives the launch link once, and a second call gets null, so the first read
        // consumes the link.
        assertEquals("https://club.example/m/1", dart.call("hutteen/push", "opened"))
        assertNull(dart.call("hutteen/push", "opened"))
        // A link that arrives while the activity runs is not kept for "opened". It is pushed to
        // Dart as an "open" call, which the stub records as "channel method arguments".
        controller.newIntent(Intent().putExtra("url", "https://club.example/m/2"))
        assertEquals(listOf("hutteen/push open https://club.example/m/2"), dart.toDart)
    }

    private fun device(method: String, args: Map<String, Any?>? = null): Pair<Any?, Intent?> {
        // Clearing first means nextStartedActivity can only be an intent this call started, not
        // one left from launch. It is null when the call starts nothing.
        val activity = launch().get().also { shadowOf(it).clearNextStartedActivities() }
        val reply = activity.dart().call("hutteen/device", method, args)
        return reply to shadowOf(activity).nextStartedActivity
    }

    @Test fun infoGivesManifestVersionAndArabicZoneCity() {
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Damascus"))
            // The zone and its Arabic city name come from the default TimeZone at the time of the
            // call.
            val info = device("info").first as Map<*, *>
            assertEquals(listOf("1.0.0", 1L, 35, "Asia/Damascus", "دمشق"),
                listOf("versionName", "versionCode", "sdk", "zone", "zone_city").map { info[it] })
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            // With UTC the map carries no city, so zone_city can be missing.
            assertNull((device("info").first as Map<*, *>)["zone_city"])
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Installs a browser for web links, with a Custom Tabs service when [tabs]. */
    private fun installBrowser(tabs: Boolean) {
        val pm = shadowOf(app.packageManager)
        val main = ComponentName("org.browser", "org.browser.Main")
        pm.addActivityIfNotPresent(main)
        // A VIEW filter with DEFAULT, BROWSABLE and the https scheme makes this activity resolve
        // web links, as an installed browser would.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https")
        })
        if (tabs) ComponentName("org.browser", "org.browser.Tabs").let {
            pm.addServiceIfNotPresent(it)
            // Custom Tabs providers are found as services that answer this action, so only
            // tabs=true makes the browser one.
            pm.addIntentFilterForService(it, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        }
    }

    @Test fun browseOpensACustomTabInTheDefaultBrowser() {
        installBrowser(tabs = true)
        // With a provider, the view intent is aimed at the provider's package and carries the
        // Custom Tabs session extra.
        val (ok, started) = device("browse", mapOf("url" to "https://club.example/n/1"))
        assertEquals(true, ok)
        assertEquals("org.browser", started!!.`package`)
        assertEquals("https://club.example/n/1", started.dataString)
        assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test fun browseWithoutTabsProviderOrBrowser() {
        // With no browser at all, the reply is false and nothing starts.
        assertEquals(false to null, device("browse", mapOf("url" to "https://club.example")))
        installBrowser(tabs = false)
        // A browser without the tabs service still opens the link, as a plain view intent with no
        // session extra.
        val (ok, started) = device("browse", mapOf("url" to "https://club.example"))
        assertEquals(true, ok)
        assertEquals("org.browser", started!!.`package`)
        assertFalse(started.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test fun shareJoinsTheTextInAChooser() {
        // The text and the url are joined by a newline into EXTRA_TEXT, and the title goes to
        // EXTRA_TITLE. The text/plain send intent is wrapped in a chooser.
        val (ok, started) = device("share", mapOf("title" to "خبر", "text" to "a", "url" to "https://club.example"))
        assertEquals(true, ok)
        val send = started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to "text/plain", started.action to send.type)
        assertEquals("a\nhttps://club.example" to "خبر", send.getStringExtra(Intent.EXTRA_TEXT) to send.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test fun installOpensOwnFilesOnly() {
        // A file inside cacheDir is handed out as a content URI of the "com.lantezo.app.updates"
        // authority under "cache", with read permission granted.
        val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
        val (ok, started) = device("install", mapOf("path" to apk.path))
        assertEquals(true, ok)
        assertEquals("content://com.lantezo.app.updates/cache/update.apk", started!!.dataString)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A path outside the app's cache is refused: the reply is false and no intent starts.
        assertEquals(false to null, device("install", mapOf("path" to "/tmp/elsewhere.apk")))
    }

    @Test fun mediaSwitchesTheAudioService() {
        val service = ComponentName(app, "com.ryanheise.audioservice.AudioService")
        // The reply echoes "on", and the AudioService component is disabled or enabled to match
        // it.
        assertEquals(false, device("media", mapOf("on" to false)).first)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(service))
        assertEquals(true, device("media", mapOf("on" to true)).first)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(service))
    }

    @Test fun notificationSettingsAndState() {
        val activity = launch().get().also { shadowOf(it).clearNextStartedActivities() }
        // "settings" replies null and opens the notification settings page for this package.
        assertNull(activity.dart().call("hutteen/push", "settings"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(true, activity.dart().call("hutteen/push", "canNotify"))
        // canNotify follows NotificationManager's enabled flag, which the shadow switches off
        // here.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(false, activity.dart().call("hutteen/push", "canNotify"))
    }

    @Test fun unknownMethodsAreNotImplemented() {
        val dart = launch().get().dart()
        // An unknown method on either channel ends in notImplemented, which the stub messenger
        // returns as NOT_IMPLEMENTED.
        assertEquals(listOf(BinaryMessenger.NOT_IMPLEMENTED, BinaryMessenger.NOT_IMPLEMENTED),
            listOf("hutteen/device", "hutteen/push").map { dart.call(it, "nothing") })
    }
}
