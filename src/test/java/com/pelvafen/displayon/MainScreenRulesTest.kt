/*
 * Tests rules behind the main screen on Robolectric: which apps AppManager lists and which it
 * counts as system apps, that AppSerializer leaves out zero times, how IconManager fits non-square
 * icons into a square, and how a non-positive screen timeout is read.
 */
package com.pelvafen.displayon

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenRulesTest {
    private val app get() = ExampleDevice.app

    @Test
    fun appManagerListsLaunchableAppsAndSeparatesSystemOnes() {
        ExampleDevice.installExamples()
        // An updated system app is expected to be grouped with the system apps, so Maps is left
        // out of the user list.
        ExampleDevice.installApp("org.example.maps", "Maps", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        // Sync has no launcher entry, so it is expected to appear in neither list.
        ExampleDevice.installApp("org.example.sync", "Sync", launcher = false)
        ExampleDevice.storeTimes()

        // loadApps fills the shared lists on AppManager that the next two lines read.
        AppManager.loadApps(app, IconManager(100, 100, app))
        assertEquals(listOf("Browser", "Clock", "Maps", "Notes"), AppManager.allVisibleApps.map { it.label })
        assertEquals(listOf("Browser", "Notes"), AppManager.userVisibleApps.map { it.label })
    }

    @Test
    fun appSerializerStoresNoZeroTimes() {
        ExampleDevice.storeTimes("org.example.notes" to 0, "org.example.browser" to 60)
        // The zero time is not written, so only Browser's key is in the preferences.
        assertEquals(setOf("org.example.browser"), app.getSharedPreferences("APPS_CONFIG", 0).all.keys)
        assertEquals(60, AppSerializer.deserialize("org.example.browser", app))
        // A package with no stored key reads back as 0.
        assertEquals(0, AppSerializer.deserialize("org.example.notes", app))
    }

    @Test
    fun iconManagerFitsWideAndTallIconsInsideTheSquare() {
        // For a 1080 by 1920 screen the icon is expected to be a 108 pixel square.
        val iconManager = IconManager(1080, 1920, app)
        // Robolectric's canvas records where each bitmap is drawn.
        fun drawnAt(width: Int, height: Int): String {
            val source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val icon = iconManager.createAppListIcon(BitmapDrawable(app.resources, source))
            assertEquals(108, icon.width)
            assertEquals(108, icon.height)
            // Takes from the shadow's description the position and size at which the source bitmap
            // was drawn.
            return shadowOf(icon).description.substringAfter(" at ").substringBefore(" taken")
        }

        // A 200 by 100 icon is scaled to 108 by 54 and centered vertically at y = (108 - 54) / 2 =
        // 27; the tall icon is the same with x and y swapped.
        assertEquals("(0,27) with height=54 and width=108", drawnAt(200, 100))
        assertEquals("(27,0) with height=108 and width=54", drawnAt(100, 200))
    }

    @Test
    fun aNonPositiveScreenTimeoutCountsAsNoTimeout() {
        ExampleDevice.setScreenTimeout(0)
        // A timeout of 0 is expected to be read as Int.MAX_VALUE, so no stored time counts as
        // below it.
        assertEquals(Int.MAX_VALUE, ForegroundAppManager.getScreenTimeout(app))
    }
}
