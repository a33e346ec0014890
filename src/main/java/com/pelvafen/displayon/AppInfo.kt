/*
 * Wraps an installed application with its label, a per-app display-on time in seconds, and an icon
 * built lazily through IconManager on first read. The companion lists the selectable times, where
 * 0 means the default and -1 means no limit. It also maps a stored time to its position in that
 * list, so UI arrays in the same order can show it.
 */
package com.pelvafen.displayon

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap

class AppInfo(val appInfo: ApplicationInfo,
              val label: String?,
              private val packageManager: PackageManager,
              iconManager: IconManager) {
    companion object {
        const val INF_DISPLAY_ON_TIME = -1
        const val DEFAULT_DISPLAY_ON_TIME = 0
        fun min2sec(minutes: Int) = minutes * 60
        /**
         * Both sentinels pass through unchanged; other values are divided by 60 and truncated, so
         * 180 gives 3.
         */
        fun sec2min(seconds: Int): Int = when (seconds) {
            INF_DISPLAY_ON_TIME -> INF_DISPLAY_ON_TIME
            DEFAULT_DISPLAY_ON_TIME -> DEFAULT_DISPLAY_ON_TIME
            else -> seconds / 60
        }

        val TIME_VALUES = arrayListOf(
                DEFAULT_DISPLAY_ON_TIME, 30,
                min2sec(1), min2sec(3), min2sec(5),
                min2sec(10), min2sec(15), min2sec(30), INF_DISPLAY_ON_TIME
        )

        private fun timeValueIndex(timeValue: Int) =
                TIME_VALUES
                        .withIndex()
                        .filter { it.value == timeValue }
                        .map { it.index }
                        .firstOrNull()

        /**
         * A time missing from TIME_VALUES falls back to index 0, the default entry's position.
         */
        fun timeValueIndexWithDefault(timeValue: Int) = timeValueIndex(timeValue)?: DEFAULT_DISPLAY_ON_TIME
    }

    var displayOnTime = DEFAULT_DISPLAY_ON_TIME
    val icon: Bitmap by lazy {
        synchronized(this) {
            return@lazy iconManager.createAppListIcon(packageManager.getApplicationIcon(appInfo))
        }
    }
}
