/*
 * Drives MainActivity on Robolectric. Before each test the device holds three example apps, a 60 s
 * screen timeout, both permissions and no stored times. Rows are read by calling the adapter's
 * getView, so each check sees a freshly built row. Delays the activity posts are run by idling the
 * main looper for a given number of milliseconds. The tests cover list order, the system-app
 * filter, disabled rows, the time dialog, warnings, the permission dialog flow, the about dialog,
 * the ad banner and a failed app load.
 */
package com.pelvafen.displayon

import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = ExampleDevice.app

    @Before
    fun setUp() {
        ExampleDevice.installExamples()
        ExampleDevice.setScreenTimeout(60)
        ExampleDevice.grantPermissions(usageAccess = true, overlay = true)
        // Storing an empty set starts every app at its default time.
        ExampleDevice.storeTimes()
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Runs the tasks that fall due within the window; idle(0) runs only the tasks due now.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * With a null convertView the adapter inflates a new row on each call.
     */
    private fun row(activity: MainActivity, position: Int) =
            activity.appListView.adapter.getView(position, null, activity.appListView)

    /** Each row as "label: short time". */
    private fun rows(activity: MainActivity) = (0 until activity.appListView.adapter.count).map {
        val row = row(activity, it)
        "${row.findViewById<TextView>(R.id.app_item_title).text}: ${row.findViewById<TextView>(R.id.app_item_status).text}"
    }

    private fun clickRow(activity: MainActivity, position: Int) =
            activity.appListView.performItemClick(row(activity, position), position, position.toLong())

    @Test
    fun launchShowsTheSortedAppsAndStartsWakeService() {
        val activity = launch().get()

        assertNotNull(activity.supportActionBar)
        // The apps were installed as Notes, Clock, Browser, so the expected order shows the list
        // is sorted by label; an app with no stored time shows "Default".
        assertEquals(listOf("Browser: Default", "Clock: Default", "Notes: Default"), rows(activity))
        assertTrue(activity.activitySwitch.isChecked)
        assertTrue(activity.sysAppsSwitch.isChecked)
        // nextStartedService takes the first recorded service start off the queue.
        assertEquals(WakeService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
    }

    @Test
    fun systemAppsSwitchHidesSystemAppsAndIsKept() {
        val controller = launch()
        val activity = controller.get()
        // The cast throws if the row icon is not a BitmapDrawable.
        assertNotNull((row(activity, 0).findViewById<ImageView>(R.id.app_item_icon).drawable as BitmapDrawable).bitmap)

        activity.sysAppsSwitch.performClick()
        assertEquals(listOf("Browser: Default", "Notes: Default"), rows(activity))
        // After pause and resume the switch stays off and the list stays filtered, so the choice
        // outlives a resume.
        controller.pause().resume()
        assertFalse(activity.sysAppsSwitch.isChecked)
        assertEquals(listOf("Browser: Default", "Notes: Default"), rows(activity))

        activity.sysAppsSwitch.performClick()
        assertEquals(listOf("Browser: Default", "Clock: Default", "Notes: Default"), rows(activity))
    }

    @Test
    fun rowsAreDisabledWhileInactiveOrAPermissionIsMissing() {
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.appListView.adapter.isEnabled(0))

        activity.activitySwitch.performClick()
        assertFalse(activity.appListView.adapter.isEnabled(0))
        // This is the background color the adapter is expected to give a disabled row.
        assertEquals(0x107F7F7F, (row(activity, 0).background as ColorDrawable).color)
        controller.pause().resume()
        assertFalse(activity.activitySwitch.isChecked)
        assertFalse(activity.appListView.adapter.isEnabled(0))

        activity.activitySwitch.performClick()
        // With the switch back on but overlay permission missing, rows stay disabled, so rows need
        // the app active and both permissions.
        ExampleDevice.grantPermissions(usageAccess = true, overlay = false)
        controller.pause().resume()
        assertTrue(activity.activitySwitch.isChecked)
        assertFalse(activity.appListView.adapter.isEnabled(0))
    }

    @Test
    fun choosingATimeStoresItAndShowsItInTheList() {
        ExampleDevice.storeTimes("org.example.notes" to 300)
        val activity = launch().get()

        // Row 2 is Notes in the sorted order Browser, Clock, Notes.
        clickRow(activity, 2)
        val dialog = ShadowDialog.getLatestDialog() as TimeChoiceDialog
        val buttons = (0 until dialog.timeItems.childCount)
                .map { dialog.timeItems.getChildAt(it).findViewById<RadioButton>(R.id.time_value) }
        assertEquals(9, buttons.size)
        // The stored 300 s is expected to mark "5 minutes" as the checked option out of nine.
        assertEquals(listOf("5 minutes"), buttons.filter { it.isChecked }.map { it.text.toString() })

        buttons[8].performClick()
        // The last option stores -1 as soon as it is clicked, and the row then reads "Always".
        assertEquals(-1, app.getSharedPreferences("APPS_CONFIG", 0).getInt("org.example.notes", 0))
        assertTrue(dialog.isShowing)
        // The dialog stays open briefly after the click and is expected to close within 500 ms.
        idle(500)
        assertFalse(dialog.isShowing)
        assertEquals("Notes: Always", rows(activity)[2])
    }

    @Test
    fun warningsShowForAFiniteTimeBelowTheScreenTimeout() {
        // Notes at 30 s is below the 60 s timeout, so it gets a warning; Browser at -1 and Clock
        // with no stored time do not, which gives GONE, GONE, VISIBLE for rows 0 to 2.
        ExampleDevice.storeTimes("org.example.notes" to 30, "org.example.browser" to -1)
        val controller = launch()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.warningView.visibility)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
                (0..2).map { row(activity, it).findViewById<View>(R.id.app_item_warning).visibility })

        // This call replaces Notes' 30 s, so after a resume nothing is below the timeout and both
        // the banner and the row warning go.
        ExampleDevice.storeTimes("org.example.browser" to -1)
        controller.pause().resume()
        assertEquals(View.GONE, activity.warningView.visibility)
        assertEquals(View.GONE, row(activity, 2).findViewById<View>(R.id.app_item_warning).visibility)
    }

    @Test
    fun permissionDialogLeadsToUsageAccessThenOverlaySettings() {
        ExampleDevice.grantPermissions(usageAccess = false, overlay = false)
        val controller = launch()
        val activity = controller.get()
        // The dialog is absent at 1400 ms and present by 1500 ms, so it is posted with a delay
        // between the two.
        idle(1400)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        idle(100)

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click handling that the dialog posts.
        idle(0)
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        ExampleDevice.grantPermissions(usageAccess = true, overlay = false)
        controller.pause().resume()
        // Once usage access is granted, the resume leads within 1500 ms to the overlay settings
        // for this package, with no dialog click in between.
        idle(1500)
        val overlaySettings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.action)
        assertEquals("package:${app.packageName}", overlaySettings.dataString)
    }

    @Test
    fun permissionDialogIsNotShownOnceTheActivityIsDestroyed() {
        ExampleDevice.grantPermissions(usageAccess = false, overlay = false)
        val controller = launch()
        idle(1000)
        // The activity is destroyed at 1000 ms, before the delayed dialog would show, and the test
        // expects no dialog afterwards.
        controller.pause().stop().destroy()
        idle(500)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun cancellingThePermissionDialogShowsThePermissionRow() {
        ExampleDevice.grantPermissions(usageAccess = false, overlay = false)
        val activity = launch().get()
        idle(1500)

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(0)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Cancelling reveals the permission row, and its switch opens the settings for the first
        // permission still missing, usage access.
        assertEquals(View.VISIBLE, activity.permissionLayout.visibility)
        activity.permissionSwitch.performClick()
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aboutDialogClosesAndOpensTheWebPage() {
        val activity = launch().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu

        // Runs the toolbar's menu handler as if the about item had been chosen.
        menu.performIdentifierAction(R.id.action_about, 0)
        val about = ShadowDialog.getLatestDialog()
        about.findViewById<View>(R.id.about_close).performClick()
        assertFalse(about.isShowing)

        menu.performIdentifierAction(R.id.action_about, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.about_page_link).performClick()
        // The link in the about dialog is expected to open a VIEW intent for the developer page.
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("http://www.developer.example", page.dataString)
    }

    @Test
    fun adBannerIsHiddenWhenTheAdFailsToLoad() {
        // The activity is built only up to start, so the banner is checked before resume loads an
        // ad.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        assertEquals(View.VISIBLE, controller.get().adView.visibility)

        controller.resume()
        // The ad view reports the failed load through a posted callback, and running it is
        // expected to hide the banner.
        idle(0)
        assertEquals(View.GONE, controller.get().adView.visibility)
    }

    @Test
    fun failingToLoadTheAppsSchedulesARestart() {
        // A launcher entry without an activity makes every load attempt throw.
        shadowOf(app.packageManager).addResolveInfoForIntentNoDefaults(ExampleDevice.launcherIntent, ResolveInfo())
        val activity = launch().get()

        // The load failure is expected to schedule an alarm whose intent restarts MainActivity and
        // then finish the activity; the !! throws if no alarm was scheduled.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertEquals(MainActivity::class.java.name, shadowOf(alarm!!.operation).savedIntent.component?.className)
        assertTrue(activity.isFinishing)
    }
}
