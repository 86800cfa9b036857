/*
 * Talks to the club site over HttpURLConnection. get builds the API url from a base, which a
 * system property can override, plus the path and an encoded query, and sends it with a User-Agent
 * from agent. It returns the parsed JSON body or throws. picture fetches a notification image and
 * turns every failure into null.
 */
package com.lantezo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

object Site {
    const val BASE = "https://club.example"

    fun agent(context: Context): String {
        // If the package info cannot be read, the version in the agent string is empty.
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            ""
        }
        return "ClubApp/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    @Throws(IOException::class, JSONException::class)
    fun get(context: Context, path: String, params: Map<String, String> = emptyMap()): JSONObject {
        // Only the values are URL-encoded; keys are sent as given.
        val query = params.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        // For example, path "matches/7" with q = "a b" gives BASE/api/app/v1/matches/7?q=a+b. The
        // setting club.site, when given, stands in for BASE.
        val url = "${System.getProperty("club.site", BASE)}/api/app/v1/$path${if (query.isEmpty()) "" else "?$query"}"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", agent(context))
            // Always ask for fresh data.
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            // Any status other than 200, even another 2xx, throws an IOException carrying the
            // code.
            if (connection.responseCode != 200) throw IOException("site ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader().readText())
        } finally {
            // The connection is closed whether the body parsed or an exception is thrown.
            connection.disconnect()
        }
    }

    /** A notification image: a dead link must never cost the alert itself. */
    fun picture(url: String?): Bitmap? = try {
        // A null or empty url returns null without opening a connection.
        if (url.isNullOrEmpty()) null
        else (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 6_000
            readTimeout = 6_000
            // use closes the stream, and decodeStream gives null for data it cannot decode.
            inputStream.use(BitmapFactory::decodeStream)
        }
    } catch (e: Exception) {
        // Every failure, timeouts included, yields null, so the alert is still shown without a
        // picture.
        null
    }
}
