package com.pelvafen.displayon

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: puts example apps and a screen timeout into Robolectric's device, runs
 * MainActivity through its lifecycle and the WakeService it starts, and prints the main screen.
 * Run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ExampleDevice.installExamples()
        ExampleDevice.setScreenTimeout(60)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(WakeService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        val adapter = activity.appListView.adapter
        for (i in 0 until adapter.count) {
            val row = adapter.getView(i, null, activity.appListView)
            println("${row.findViewById<TextView>(R.id.app_item_title).text}: ${row.findViewById<TextView>(R.id.app_item_status).text}")
        }
        println("${activity.activitySwitch.text}: ${activity.activitySwitch.isChecked}")
        println("${activity.sysAppsSwitch.text}: ${activity.sysAppsSwitch.isChecked}")
        println("Warning banner shown: ${activity.warningView.visibility == View.VISIBLE}")
    }
}
