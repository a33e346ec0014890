/*
 * Sets up the Robolectric device for the displayon tests by writing to the shadow package manager,
 * system settings, app ops, usage stats and the app's stored display-on times. Tests call these
 * helpers before they start the activity or service, and some call them again later to change the
 * device mid-test.
 */
package com.pelvafen.displayon

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Process
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/**
 * Puts into Robolectric's device what a phone holds: launcher apps, the screen timeout and the
 * permissions the user grants.
 */
object ExampleDevice {
    /**
     * A getter, so each access returns the Application of the test that is running now.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new intent on each access, which installApp uses to register launcher entries and
     * MainActivityTest uses to add a broken one.
     */
    val launcherIntent get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * Installs a package with one activity named "<package>.Main". With launcher = false the
     * package is installed but gets no launcher entry, so a launcher query misses it;
     * MainScreenRulesTest relies on this for Sync.
     */
    fun installApp(packageName: String, label: String, flags: Int = 0, launcher: Boolean = true) {
        val appInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            this.flags = flags
        }
        val activity = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.Main"
            applicationInfo = appInfo
        }
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = appInfo
            activities = arrayOf(activity)
        })
        if (launcher) {
            // The activity carries the ApplicationInfo, so code that walks launcher entries
            // reaches the label and flags through it.
            packageManager.addResolveInfoForIntent(launcherIntent, ResolveInfo().apply { activityInfo = activity })
        }
    }

    /** Three launcher apps, out of label order; Clock is a system app. */
    fun installExamples() {
        installApp("org.example.notes", "Notes")
        installApp("org.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM)
        installApp("org.example.browser", "Browser")
    }

    fun setScreenTimeout(seconds: Int) {
        // The setting is stored in milliseconds: 60 is stored as 60000, and 0 stays 0.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, seconds * 1000)
    }

    fun grantPermissions(usageAccess: Boolean, overlay: Boolean) {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Denial sets MODE_IGNORED rather than MODE_DEFAULT, so a denied app does not fall back to
        // the permission check that BackgroundRulesTest covers.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
                if (usageAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
        ShadowSettings.setCanDrawOverlays(overlay)
    }

    /** Reports the app as used at lastUsed, so that the newest one counts as in front. */
    fun bringToFront(packageName: String, lastUsed: Long = ShadowSystem.currentTimeMillis()) {
        // The first, last and last-used timestamps are all the same value, so the package with the
        // newest lastUsed is the one reported in front.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(lastUsed).setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed).build())
    }

    /** Stores display-on times through the app's own serializer, which also resets its cache. */
    fun storeTimes(vararg times: Pair<String, Int>) {
        // The icon size matters only because AppInfo needs an IconManager.
        val iconManager = IconManager(100, 100, app)
        // Each pair becomes an AppInfo on a bare ApplicationInfo. Called with no pairs it stores
        // an empty list, and MainActivityTest's warning test expects a later call to replace the
        // times stored earlier.
        AppSerializer.serializeAll(times.map { (packageName, time) ->
            AppInfo(ApplicationInfo().apply { this.packageName = packageName }, packageName, app.packageManager, iconManager)
                    .apply { displayOnTime = time }
        }, app)
    }
}
