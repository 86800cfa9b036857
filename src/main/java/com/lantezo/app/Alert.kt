package com.lantezo.app

/**
 * The server-built payload of one alert.
 */
data class Alert(
    val kind: String,
    val channel: String,
    val title: String,
    val body: String,
    val url: String,
    val tag: String,
    val image: String?,
) {
    /**
     * A missing or null key becomes an empty string, except channel ("club") and tag ("alert"); an
     * empty image counts as no image.
     */
    companion object {
        // Built from an org.json.JSONObject.optString-style accessor so this stays free of any
        // android.* reference.
        fun from(get: (String) -> String?): Alert = Alert(
            kind = get("kind") ?: "",
            channel = get("channel") ?: "club",
            title = get("title") ?: "",
            body = get("body") ?: "",
            url = get("url") ?: "",
            tag = get("tag") ?: "alert",
            image = get("image")?.takeIf { it.isNotEmpty() },
        )
    }
}
