package com.lantezo.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

/**
 * Opens external links in the user's default browser, as a Custom Tab when asked, so their
 * saved logins apply. Every step falls back safely.
 */
object Browser {

    /** True if it opened; false on any failure. */
    fun open(activity: Activity, uri: Uri, tab: Boolean): Boolean {
        val pm = activity.packageManager
        // The default browser, else the first other app that handles web links.
        val query = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
        // The probe is a generic https link, so the answer does not depend on the link being
        // opened.
        val resolved = pm.resolveActivity(query, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        // "android" is what resolves when no default is set and a chooser would appear. This app
        // is excluded so the link cannot come back to it. No browser at all returns false.
        val defaultBrowser = resolved
            ?.takeUnless { it == "android" || it == activity.packageName }
            ?: pm.queryIntentActivities(query, PackageManager.MATCH_ALL)
                .map { it.activityInfo.packageName }
                .firstOrNull { it != activity.packageName }
            ?: return false
        return try {
            // Prefer the default browser as the Custom Tabs provider, else any provider.
            val provider = if (tab) {
                // ignoreDefault keeps the lookup to the one listed package, so another provider is
                // only tried through the null-list fallback.
                CustomTabsClient.getPackageName(
                    activity, listOf(defaultBrowser), /* ignoreDefault= */ true
                ) ?: CustomTabsClient.getPackageName(activity, null)
            } else {
                null
            }
            if (provider == null || provider == activity.packageName) {
                // No Custom Tabs provider -> hand the URL to the default browser explicitly
                // so it can't be routed back into this app.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, uri).setPackage(defaultBrowser)
                )
            } else {
                CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(ContextCompat.getColor(activity, R.color.hutteen))
                            .build()
                    ).build()
                    .also { it.intent.setPackage(provider) }
                    .launchUrl(activity, uri)
            }
            true
        } catch (_: Exception) {
            // A launch error, such as no activity found, ends up here.
            false
        }
    }
}
