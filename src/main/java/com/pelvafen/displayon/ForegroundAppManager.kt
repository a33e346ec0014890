/*
 * Reports the foreground package and the screen-off timeout. On API 22 and above it asks
 * UsageStatsManager for apps used in the last 1,000,000 ms, drops the framework and system UI
 * packages and picks the one with the latest lastTimeUsed. Older versions take the first running
 * process name. Either path returns an empty string when nothing is found.
 */
package com.pelvafen.displayon

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.pelvafen.easylog.Logger
import java.util.TreeMap

object ForegroundAppManager {

    private var log: Logger = Logger(javaClass.simpleName)

    private val forbiddenPackages = arrayOf("android", "com.android.systemui")

    fun getForegroundAppName(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return getForegroundAppNameLollipop(context)
        } else {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            val tasks = am.runningAppProcesses
            val currentApp = if (tasks.size > 0) tasks[0].processName else ""
            log.d("Foreground app: $currentApp")
            return currentApp
        }
    }

    fun getScreenTimeout(context: Context): Int {
        val timeoutSettings = Settings.System.getInt(context.contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT)
        // The setting is in milliseconds, so 30000 gives 30 seconds, and a zero or negative value
        // becomes Int.MAX_VALUE.
        return (if (timeoutSettings > 0) timeoutSettings / 1000 else Int.MAX_VALUE)
                .also { log.d("Screen on timeout $it") }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private fun getForegroundAppNameLollipop(context: Context): String {
        @SuppressLint("WrongConstant")
        val usm = context.getSystemService("usagestats") as UsageStatsManager
        val time = System.currentTimeMillis()
        val appList = usm.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time)
        if (appList != null && appList.size > 0) {
            // Sorted by last use time, so the most recently used app is the last entry
            val mySortedMap = TreeMap<Long, UsageStats>()
            appList.removeAll { forbiddenPackages.contains(it.packageName) }

            for (usageStats in appList) {
                // Apps with equal lastTimeUsed share a key, so the later one in the list replaces
                // the earlier one.
                mySortedMap[usageStats.lastTimeUsed] = usageStats
            }
            if (!mySortedMap.isEmpty()) {
                return (mySortedMap[mySortedMap.lastKey()]?.packageName ?: "")
                        .also { log.d("Foreground app (Lollipop): $it") }
            }
        }

        return ""
    }
}
