package com.lantezo.app

import android.app.NotificationManager
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(url: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            .apply { if (url != null) putExtra("url", url) }).setup()

    private fun MainActivity.dart(): BinaryMessenger = flutterEngine.dartExecutor.binaryMessenger

    @Test fun launchCreatesChannelsAndAsksOnce() {
        val first = launch().get()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(mapOf("matches" to 4, "news" to 3, "club" to 4),
            nm.notificationChannels.associate { it.id to it.importance })
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).lastRequestedPermission?.requestedPermissions?.single())
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test fun linkIsHandedOverOnceThenLaterLinksAreSent() {
        val controller = launch("https://club.example/m/1")
        val dart = controller.get().dart()
        assertEquals("https://club.example/m/1", dart.call("hutteen/push", "opened"))
        assertNull(dart.call("hutteen/push", "opened"))
        controller.newIntent(Intent().putExtra("url", "https://club.example/m/2"))
        assertEquals(listOf("hutteen/push open https://club.example/m/2"), dart.toDart)
    }
}
