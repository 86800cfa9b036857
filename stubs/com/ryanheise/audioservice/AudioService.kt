// Stand-in for the audio_service plugin: its activity is a FlutterActivity, and its service,
// which plays nothing here, is the component that the app enables or disables.
package com.ryanheise.audioservice

import android.app.Service
import android.content.Intent
import io.flutter.embedding.android.FlutterActivity

open class AudioServiceActivity : FlutterActivity()

class AudioService : Service() {
    /**
     * Binding always gives null here, while the plugin's AudioService is a media browser service
     * that returns a binder.
     */
    override fun onBind(intent: Intent?) = null
}
