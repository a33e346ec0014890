/*
 * Builds this launcher's app lists from the package manager. loadApps keeps installed applications
 * other than this package that declare at least one activity and appear among the launcher
 * activities. It wraps each as an AppInfo sorted by label and derives the non-system subset. It
 * then lets AppSerializer apply stored display-on times, so both lists are empty until loadApps
 * has run.
 */
package com.pelvafen.displayon

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import com.pelvafen.easylog.Logger

object AppManager {

    private lateinit var log: Logger

    /**
     * userVisibleApps is filtered from this list, so both hold the same AppInfo instances and a
     * displayOnTime change made through one is seen in the other.
     */
    var allVisibleApps = listOf<AppInfo>()
        private set

    var userVisibleApps = listOf<AppInfo>()
        private set

    @Throws(PackageManager.NameNotFoundException::class)
    fun loadApps(context: Context, iconManager: IconManager) {
        val packageManager = context.packageManager
        val i = Intent(Intent.ACTION_MAIN, null)
        i.addCategory(Intent.CATEGORY_LAUNCHER)
        val launcherApps = packageManager.queryIntentActivities(i, 0)
        val applications = packageManager.getInstalledApplications(0)
        val visibleApplications = applications.filter { filterVisibleApp(it, context, launcherApps) }
        allVisibleApps = visibleApplications.map { AppInfo(it, packageManager.getApplicationLabel(it).toString(), packageManager, iconManager) }.sortedBy { it.label }
        userVisibleApps = allVisibleApps.filter { filterOutSystemApp(it.appInfo) }
        AppSerializer.deserializeAll(allVisibleApps, context)
    }

    private fun filterOutSelf(appInfo: ApplicationInfo, context: Context) = appInfo.packageName != context.applicationContext.packageName

    private fun filterVisibleApp(appInfo: ApplicationInfo, context: Context, launcherApps: List<ResolveInfo>): Boolean {
        if (!filterOutSelf(appInfo, context)) {
            return false
        }
        val packageInfo = context.packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES)
        val activitiesCount = packageInfo?.activities?.size ?: 0
        val launchable = isLaunchable(appInfo, launcherApps)
        return activitiesCount > 0 && launchable
    }

    /**
     * An app counts as system if either flag is set, so updated system apps are excluded as well.
     */
    private fun filterOutSystemApp(appInfo: ApplicationInfo) = appInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0

    private fun isLaunchable(appInfo: ApplicationInfo, launcherApps: List<ResolveInfo>) = launcherApps.map { it.activityInfo.packageName }.contains(appInfo.packageName)
}
