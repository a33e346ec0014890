/*
 * Tests two background rules on Robolectric: which package counts as in front when usage stats
 * list several recent packages, and how the usage-access check resolves the default app-op mode by
 * falling back to the PACKAGE_USAGE_STATS permission.
 */
package com.pelvafen.displayon

import android.Manifest
import android.app.AppOpsManager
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

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.pelvafen.displayon"])
class BackgroundRulesTest {
    private val app get() = ExampleDevice.app

    @Test
    fun foregroundAppLeavesOutTheFrameworkAndSystemUi() {
        val now = ShadowSystem.currentTimeMillis()
        // The reader was used 2 s ago, the framework 1 s ago and system UI just now, so the reader
        // is expected only because both newer packages are skipped.
        ExampleDevice.bringToFront("org.example.reader", now - 2000)
        ExampleDevice.bringToFront("android", now - 1000)
        ExampleDevice.bringToFront("com.android.systemui", now)
        assertEquals("org.example.reader", ForegroundAppManager.getForegroundAppName(app))
    }

    @Test
    fun defaultUsageModeFallsBackToThePermission() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        // In MODE_DEFAULT the answer follows the permission: false before it is granted and true
        // after.
        assertFalse(PermissionVerifier.checkForApplicationUsageStatistics(app))
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS)
        assertTrue(PermissionVerifier.checkForApplicationUsageStatistics(app))
    }
}
