/*
 * Runs MainActivity as a host for playing the Dart side by hand. main() passes its arguments
 * through the "start.args" system property and runs Start under JUnitCore, so Robolectric sets up
 * the app before run() reads them. run() launches the activity, feeds it the input file line by
 * line, and prints each reply and each recorded call to Dart.
 */
package com.lantezo.app

import android.content.Intent
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: launches MainActivity under Robolectric, the app's host here, then plays the Dart
 * side from an input file. Each line is "channel method {json arguments}", or "intent <url>" for
 * a new intent; each reply and each call the app makes to Dart is printed.
 * Arguments: the input file, then the launch link if any.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Turns parsed JSON into plain Maps, Lists and null, the shapes the handlers read with
     * argument().
     */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    @Test fun run() {
        // main joined the arguments with newlines. Index 0 is the input file, and index 1 is the
        // optional launch link.
        val args = System.getProperty("start.args").split("\n")
        val app = RuntimeEnvironment.getApplication()
        // Android starts WorkManager through its manifest provider, which Robolectric does not run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Uses the manifest's launcher intent, so the activity starts as a tap on the icon would
        // start it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        args.getOrNull(1)?.let { launch.putExtra("url", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val dart = activity.get().flutterEngine.dartExecutor.binaryMessenger
        // "$CACHE" in a line stands for the app's cache folder.
        File(args[0]).readLines().filter { it.isNotBlank() }.map { it.replace("${'$'}CACHE", app.cacheDir.path) }.forEach { line ->
            val (channel, method, json) = (line.trim().split(" ", limit = 3) + "").take(3)
            println("> $line")
            if (channel == "intent") activity.newIntent(Intent().putExtra("url", method))
            else println("< " + dart.call(channel, method, plain(JSONObject(json.ifBlank { "{}" }))))
            dart.toDart.forEach { println("dart < $it") }
            // Cleared after printing, so each call to Dart is shown only once.
            dart.toDart.clear()
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("start.args", args.joinToString("\n"))
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit status is 0 only when run() passed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
