/*
 * Reports whether the app may draw overlays and read usage statistics. On API levels older than
 * each check needs, that check returns true. checkAll requires both, and short-circuits, so usage
 * access is checked only when the overlay check passes.
 */
package com.pelvafen.displayon

import android.Manifest
import android.annotation.TargetApi
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.pelvafen.easylog.Logger

object PermissionVerifier {

    lateinit var log: Logger

    /**
     * Settings.canDrawOverlays exists only from API 23 (M).
     */
    fun checkForManifestPermissions(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.canDrawOverlays(context) else true

    fun checkForApplicationUsageStatistics(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) checkForPermissionLollipop(context) else true

    fun checkAll(context: Context): Boolean =
        checkForManifestPermissions(context) && checkForApplicationUsageStatistics(context)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private fun checkForPermissionLollipop(context: Context): Boolean {

        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow returns this uid's mode for the usage-stats app op instead of throwing.
        val mode = appOps.checkOpNoThrow(
            "android:get_usage_stats",
            android.os.Process.myUid(), context.packageName
        )

        // MODE_ALLOWED grants access. MODE_DEFAULT falls back to the PACKAGE_USAGE_STATS
        // permission, and only on API 23 and above. Every other mode denies access.
        return (mode == AppOpsManager.MODE_ALLOWED) ||
                (mode == AppOpsManager.MODE_DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkCallingOrSelfPermission(
                    Manifest.permission.PACKAGE_USAGE_STATS
                ) == PackageManager.PERMISSION_GRANTED
                )

    }

}
