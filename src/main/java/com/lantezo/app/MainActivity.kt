/*
 * Hosts the Flutter screen on top of the audio service activity and opens two method channels
 * through which Dart reaches device features. "hutteen/device" reports app, OS and time zone
 * details, and it launches browsing, sharing, APK installs and the switching of the audio service
 * component on or off. "hutteen/push" handles notification settings, topic sync, reminders and the
 * home-screen widget. A "url" extra that arrives with a launch or a later intent is either sent to
 * Dart over the push channel or held in pending until Dart asks for it with "opened".
 */
package com.lantezo.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.icu.text.TimeZoneNames
import android.icu.util.ULocale
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.TimeZone
import org.json.JSONObject

class MainActivity : AudioServiceActivity() {

    /**
     * URL from a launch or new intent that Dart has not collected yet; "opened" hands it over once
     * and then clears it.
     */
    private var pending: String? = null
    /**
     * Push channel, null until configureFlutterEngine has finished; onNewIntent checks it to
     * decide whether Dart can be called directly.
     */
    private var push: MethodChannel? = null

    override fun onCreate(state: Bundle?) {
        // The launch URL is captured first, so it is already waiting in pending when Dart calls
        // "opened".
        pending = intent?.getStringExtra("url")
        super.onCreate(state)
        Notifications.createChannels(this)

        // Ask for the notification permission once; the stored flag keeps later launches from asking again.
        val prefs = getSharedPreferences("topics", Context.MODE_PRIVATE)
        // Only API 33 and later have the runtime notification permission, so older versions skip
        // this block entirely.
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("asked", false) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is written before the request, so a dismissed or denied dialog still counts
            // as asked.
            prefs.edit().putBoolean("asked", true).apply()
            // No result is read here; the grant state is queried later through "canNotify".
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a "url" extra are ignored.
        val url = intent.getStringExtra("url") ?: return
        val ch = push
        // Once the channel exists, the URL goes straight to Dart as "open". Before that it
        // overwrites any earlier pending URL, so only the latest one is kept.
        if (ch != null) ch.invokeMethod("open", url) else pending = url
    }

    /**
     * Gives the Arabic exemplar city name for a region zone ID, such as the localized city for
     * "Europe/Paris". "UTC", "GMT", any "Etc/" zone and IDs without a slash give null, and so do
     * blank names and any ICU exception.
     */
    private fun zoneCity(zone: String): String? = try {
        if (zone == "UTC" || zone == "GMT" || zone.startsWith("Etc/") || !zone.contains('/')) null
        else TimeZoneNames.getInstance(ULocale.forLanguageTag("ar"))
            .getExemplarLocationName(zone)?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val bus = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(bus, "hutteen/device").setMethodCallHandler { call, result ->
            when (call.method) {
                "info" -> {
                    // Looks up this app's own package info, flags 0.
                    val pkg = packageManager.getPackageInfo(packageName, 0)
                    // longVersionCode exists from API 28 (P); older devices widen the deprecated
                    // int versionCode, so Dart always receives a long.
                    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        pkg.longVersionCode else @Suppress("DEPRECATION") pkg.versionCode.toLong()
                    val zone = TimeZone.getDefault().id
                    // zone_city may be null, following the rules in zoneCity.
                    result.success(
                        mapOf(
                            "versionName" to pkg.versionName,
                            "versionCode" to code,
                            "release" to Build.VERSION.RELEASE,
                            "model" to Build.MODEL,
                            "sdk" to Build.VERSION.SDK_INT,
                            "zone" to zone,
                            "zone_city" to zoneCity(zone)
                        )
                    )
                }
                "browse" -> result.success(
                    Browser.open(this, Uri.parse(call.argument<String>("url") ?: ""), call.argument<Boolean>("tab") != false)
                )
                "share" -> {
                    // The body is the non-blank text and url joined by a newline; text "Kickoff
                    // soon" with a blank url gives just "Kickoff soon". The title becomes
                    // EXTRA_TITLE and the chooser title only when it is non-blank. Any failure
                    // replies false instead of an error.
                    val ok = try {
                        val subject = call.argument<String>("title") ?: ""
                        val body = listOf(call.argument<String>("text") ?: "", call.argument<String>("url") ?: "")
                            .filter { it.isNotBlank() }.joinToString("\n")
                        startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body)
                                    .apply { if (subject.isNotBlank()) putExtra(Intent.EXTRA_TITLE, subject) },
                                subject.ifBlank { null }
                            )
                        )
                        true
                    } catch (_: Exception) { false }
                    result.success(ok)
                }
                "install" -> {
                    // Hands a downloaded APK to the system installer.
                    val ok = try {
                        val file = File(call.argument<String>("path") ?: "")
                        // The authority is the package name plus ".updates". getUriForFile throws
                        // for a file outside the provider's paths, and that case ends in false.
                        val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
                        // The read grant lets the installer open the content URI, and NEW_TASK
                        // starts it in its own task.
                        startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                        true
                    } catch (_: Exception) { false }
                    result.success(ok)
                }
                "media" -> {
                    // Enables or disables the background audio service component.
                    val on = call.argument<Boolean>("on") == true
                    // A missing "on" counts as false and disables the component. DONT_KILL_APP
                    // keeps the app process alive through the change, and the reply echoes the
                    // requested state.
                    packageManager.setComponentEnabledSetting(
                        ComponentName(this, "com.ryanheise.audioservice.AudioService"),
                        if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                    result.success(on)
                }
                else -> result.notImplemented()
            }
        }

        val ch = MethodChannel(bus, "hutteen/push")
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "settings" -> {
                    // Failure to open the settings screen is ignored, and the reply is null either
                    // way.
                    try {
                        startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
                    } catch (_: Exception) {}
                    result.success(null)
                }
                "canNotify" ->
                    result.success(NotificationManagerCompat.from(this).areNotificationsEnabled())
                "sync" -> {
                    // Duplicate topic names collapse in the set, and a missing list becomes an
                    // empty set.
                    val topics = call.argument<List<String>>("topics")?.toSet() ?: emptySet()
                    // Sync runs off the platform thread; the reply does not wait for it.
                    Thread { Topics.sync(applicationContext, topics) }.start()
                    // pushReady is read while the background sync may still be running, so the
                    // reply need not reflect this sync.
                    result.success(Topics.pushReady(this))
                }
                "remind" -> {
                    // Missing arguments fall back to id 0, empty strings, kickoff 0L and off.
                    // Kickoff is read as any Number because the channel may decode it as Integer
                    // or Long.
                    Reminders.set(
                        this,
                        call.argument<Int>("id") ?: 0,
                        call.argument<String>("title") ?: "",
                        call.argument<String>("url") ?: "",
                        call.argument<Number>("kickoff")?.toLong() ?: 0L,
                        call.argument<Boolean>("on") == true
                    )
                    // Replies with the full reminder list after the change.
                    result.success(Reminders.all(this))
                }
                "reminders" -> result.success(Reminders.all(this))
                "opened" -> {
                    // The reply is sent before the field is cleared, so each stored URL is
                    // delivered at most once; the reply is null when nothing is waiting.
                    result.success(pending)
                    pending = null
                }
                "widget" -> {
                    try {
                        // A missing "home" parses as the empty object "{}". Malformed JSON and
                        // widget errors are swallowed, and the reply is always null.
                        NextMatchWidget.refresh(this, JSONObject(call.argument<String>("home") ?: "{}"))
                    } catch (_: Exception) {}
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // From here on, onNewIntent sends URLs to Dart directly instead of storing them in
        // pending.
        push = ch
    }
}
