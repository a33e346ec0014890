package com.pelvafen.displayon

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.pelvafen.displayon"])
class BackgroundRulesTest {
    private val app get() = ExampleDevice.app

    @Test
    fun foregroundAppLeavesOutTheFrameworkAndSystemUi() {
        val now = ShadowSystem.currentTimeMillis()
        val usageStats = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        listOf("org.example.reader" to now - 2000, "android" to now - 1000, "com.android.systemui" to now).forEach { (packageName, used) ->
            usageStats.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                    .setPackageName(packageName).setFirstTimeStamp(used).setLastTimeStamp(used).setLastTimeUsed(used).build())
        }
        assertEquals("org.example.reader", ForegroundAppManager.getForegroundAppName(app))
    }

    @Test
    fun defaultUsageModeFallsBackToThePermission() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        assertFalse(PermissionVerifier.checkForApplicationUsageStatistics(app))
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS)
        assertTrue(PermissionVerifier.checkForApplicationUsageStatistics(app))
    }
}
