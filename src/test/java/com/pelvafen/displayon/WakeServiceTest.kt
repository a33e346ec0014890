/*
 * Runs WakeService on Robolectric with both permissions granted, video stored at -1 (no limit) and
 * reader at 300 s. The app in front is set through usage stats, and the clock is moved on in whole
 * seconds by idling the main looper. Each test then checks whether the latest wake lock is held,
 * which overlay views the window manager holds, and which notifications are posted.
 */
package com.pelvafen.displayon

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.pelvafen.displayon"])
class WakeServiceTest {
    private val app get() = ExampleDevice.app

    @Before
    fun setUp() {
        ExampleDevice.grantPermissions(usageAccess = true, overlay = true)
        ExampleDevice.storeTimes("org.example.video" to -1, "org.example.reader" to 300)
    }

    private fun startService() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(WakeService::class.java, Intent(app, WakeService::class.java)).create().startCommand(0, 1)
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * False when no wake lock has been created yet.
     */
    private fun lockHeld() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

    /**
     * Views the service has added through the window manager.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    @Test
    fun unlimitedAppKeepsTheScreenOnUntilAnAppWithoutATimeComesToFront() {
        ExampleDevice.bringToFront("org.example.video")
        startService()
        // Five seconds are expected to be enough for the service to poll and act.
        idle(5)
        assertTrue(lockHeld())
        val overlay = overlays().single()
        // The overlay is expected to be 1 by 1 pixel.
        assertEquals(1, overlay.layoutParams.width)
        assertEquals(1, overlay.layoutParams.height)
        // With -1 the lock is still held after 600 s.
        idle(600)
        assertTrue(lockHeld())

        // A package with no stored time comes to front, and within 5 s the lock and the overlay
        // are expected to go.
        ExampleDevice.bringToFront("org.example.other")
        idle(5)
        assertFalse(lockHeld())
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun limitedAppLosesTheLockOnceItsTimePassesWithoutATouch() {
        ExampleDevice.bringToFront("org.example.reader")
        startService()
        idle(295)
        assertTrue(lockHeld())
        // Without this touch the lock would go at 305 s.
        overlays().single().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        idle(295)
        assertTrue(lockHeld())
        idle(10)
        assertFalse(lockHeld())
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun keptAppWithoutTheOverlayPermissionLosesTheLockWhenAnAppWithoutATimeComesToFront() {
        // Without overlay permission the lock is still expected to be acquired, just with no
        // overlay view.
        ExampleDevice.grantPermissions(usageAccess = true, overlay = false)
        ExampleDevice.bringToFront("org.example.video")
        startService()
        idle(5)
        assertTrue(lockHeld())
        assertTrue(overlays().isEmpty())

        ExampleDevice.bringToFront("org.example.other")
        idle(5)
        assertFalse(lockHeld())
    }

    @Test
    fun inactiveAppAcquiresNothing() {
        // Loads the cached config first, so that only the active flag changes when it is written
        // back.
        AppConfig.deserialize(app)
        AppConfig.cachedConfig.active = false
        AppConfig.serialize(app)
        ExampleDevice.bringToFront("org.example.video")
        startService()
        idle(10)
        // Not even one wake lock is expected to be created while the app is inactive.
        assertNull(ShadowPowerManager.getLatestWakeLock())
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun screenOffReleasesTheLockAndStopsPollingUntilScreenOn() {
        ExampleDevice.bringToFront("org.example.video")
        startService()
        idle(5)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(60)
        // After screen off the lock is released and stays released for 60 s.
        assertFalse(lockHeld())

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle(5)
        // Video is still in front, so the lock is expected back within 5 s of screen on.
        assertTrue(lockHeld())
    }

    @Test
    fun missingPermissionPostsANotificationThatGoesOnceGranted() {
        ExampleDevice.grantPermissions(usageAccess = true, overlay = false)
        startService()
        idle(5)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = shadowOf(notifications.getNotification(WakeService.NOTIFICATION_ID))
        // With a permission missing, the service is expected to post a notification whose tap
        // opens MainActivity.
        assertEquals(app.getString(R.string.display_on_inactive_notification), notification.contentTitle)
        assertEquals(app.getString(R.string.enable_permission_notification), notification.contentText)
        assertEquals(MainActivity::class.java.name,
                shadowOf(notifications.getNotification(WakeService.NOTIFICATION_ID).contentIntent).savedIntent.component?.className)

        ExampleDevice.grantPermissions(usageAccess = true, overlay = true)
        idle(5)
        // Once the permission is granted, the notification is expected to be removed within the
        // next 5 s.
        assertEquals(0, notifications.size())
    }

    @Test
    fun bootStartsWakeService() {
        // The boot broadcast is expected to reach a receiver that starts WakeService.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(0)
        assertEquals(WakeService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
