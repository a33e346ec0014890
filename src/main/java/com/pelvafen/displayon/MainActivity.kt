/*
 * Main screen that lists installed apps with their display-on times and leads the user through
 * granting usage-statistics and overlay permissions. onCreate binds views, initializes the ads
 * library and starts WakeService. Each onResume rechecks permissions, loads an ad, builds an
 * IconManager from the display size, loads apps with retries, restores AppConfig and wires the two
 * switches, and onPause saves AppConfig back. Flags shared by onResume, a delayed dialog and the
 * permission switch make the dialog appear once per activity creation, with the switch taking over
 * afterwards.
 */
package com.pelvafen.displayon

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch

import butterknife.BindView
import butterknife.ButterKnife

import com.pelvafen.easylog.Logger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class MainActivity : AppCompatActivity() {

    @BindView(R.id.main_permission_layout) lateinit var permissionLayout: LinearLayout
    @BindView(R.id.main_permission_switch) lateinit var permissionSwitch: Switch
    @BindView(R.id.main_permission_warning_icon) lateinit var permissionWarningIcon: ImageView
    @BindView(R.id.main_activity_switch) lateinit var activitySwitch: Switch
    @BindView(R.id.main_sys_apps_switch) lateinit var sysAppsSwitch: Switch
    @BindView(R.id.main_warning) lateinit var warningView: LinearLayout
    @BindView(R.id.main_app_list) lateinit var appListView: ListView
    @BindView(R.id.main_adview) lateinit var adView: AdView

    private var log: Logger = Logger(javaClass.simpleName)
    /**
     * The list shown by the adapter and passed to the time dialog; replaced whenever the
     * system-apps setting is read or changed.
     */
    private var apps: List<AppInfo> = emptyList()
    /**
     * Rebuilt on every onResume from the current display size; the !! uses below rely on onResume
     * having run first.
     */
    private var iconManager: IconManager? = null

    // Flag: time choice dialog is closing
    private var timeDialogClosing = false

    // Flag: permission dialog already shown
    private var askForPermissionDialogShown = false
    /**
     * Set when the user is sent to usage-access settings, so the next onResume, on return, follows
     * up with the overlay screen; cleared once that is queued.
     */
    private var showManifestPermissionDialog = false
    /**
     * Holds the Handler of the latest delayed prompt so onDestroy can drop whatever it still has
     * queued.
     */
    private var permissionAskHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.d("Application created")
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)

        ButterKnife.bind(this)
        askForPermissionDialogShown = false

        val admobAppId = resources.getString(R.string.ad_app_id)
        MobileAds.initialize(this, admobAppId)

        val intent = Intent(this, WakeService::class.java)
        startService(intent)
    }

    private fun initAds() {
        // Guarded so nothing happens while the ad view is unbound; a failed load hides the view so
        // it takes no space.
        if (::adView.isInitialized) {
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)

            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    log.d("Failed to load ad, hiding view")
                    adView.visibility = View.GONE
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the return from a settings screen, which is how the
        // deferred overlay request in checkForPermission gets triggered.
        checkForPermission()
        initAds()

        val (width, height) = getDisplaySize()

        log.d("Resuming application, display size: $width, $height")
        // Must exist before loadAppsWithRetry, which passes it with !!.
        iconManager = IconManager(width, height, this)

        // false means a restart has been scheduled and this instance is finishing, so config,
        // switches and list are left alone.
        if (loadAppsWithRetry()) {
            AppConfig.deserialize(this)

            updatePermissionSwitch()

            if (::activitySwitch.isInitialized) {
                activitySwitch.isChecked = AppConfig.cachedConfig.active

                activitySwitch.setOnCheckedChangeListener { _, isChecked ->
                    AppConfig.cachedConfig.active = isChecked
                    updateApplicationList()
                }
            }

            if (::sysAppsSwitch.isInitialized) {
                sysAppsSwitch.isChecked = AppConfig.cachedConfig.showSystemApps

                sysAppsSwitch.setOnCheckedChangeListener { _, isChecked ->
                    AppConfig.cachedConfig.showSystemApps = isChecked

                    // Same choice as below: all visible apps when system apps are shown, only user
                    // apps otherwise.
                    apps = if (AppConfig.cachedConfig.showSystemApps) AppManager.allVisibleApps else AppManager.userVisibleApps
                    updateApplicationList()
                }
            }

            apps = if (AppConfig.cachedConfig.showSystemApps) AppManager.allVisibleApps else AppManager.userVisibleApps
            updateApplicationList()
        }
    }

    /**
     * Retries by recursion: with the default 3 the load is tried up to four times (retry 3, 2, 1,
     * 0), and if the attempt at 0 also throws, the app is restarted and false returned. Any
     * exception counts as a failure.
     */
    private fun loadAppsWithRetry(retry:Int = 3): Boolean {
        try {
            AppManager.loadApps(this, iconManager!!)
            return true
        } catch (e: Exception) {
            if (retry == 0) {
                restartApp()
                return false
            }
            return loadAppsWithRetry(retry - 1)
        }
    }

    override fun onPause() {
        super.onPause()

        // Saving on each pause keeps switch and time changes when the activity leaves the
        // foreground; the next onResume reads them back.
        AppConfig.serialize(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // A queued permission dialog or screen must not open for a destroyed activity.
        permissionAskHandler?.removeCallbacksAndMessages(null)
    }


    /**
     * Schedules this activity to start again about 100 ms later with its task cleared, then
     * finishes the current instance; FLAG_ONE_SHOT lets the pending intent be used once.
     */
    private fun restartApp() {
        log.e("Restarting app")

        val intent = Intent(this, MainActivity::class.java)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(flags)

        val pendIntent = PendingIntent.getActivity(baseContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val mgr = baseContext?.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendIntent)
        finish()
    }

    /**
     * Shows the warning when at least one app has a custom time shorter than the system screen
     * timeout. Default and infinite times are filtered out first; with a timeout of 60 and custom
     * times 120 and 30, the 30 makes it visible. An empty filtered list leaves it hidden.
     */
    private fun updateWarningView() {
        val displayOnSetting = ForegroundAppManager.getScreenTimeout(this)

        val displayTimes = apps.map { it.displayOnTime }.filter({ appTime -> appTime != AppInfo.DEFAULT_DISPLAY_ON_TIME && appTime != AppInfo.INF_DISPLAY_ON_TIME })
        var visible = false

        if (displayTimes.isNotEmpty()) {
            for (ti in displayTimes) {
                log.d("it $ti < $displayOnSetting")

                if (ti < displayOnSetting) {
                    visible = true
                    break
                }
            }
        }

        log.d("warning visible $visible")

        warningView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    ////
    // DISPLAY ON PERMISSION
    ////

    fun allPermissionsEnabled() : Boolean {
        // The usage check runs first and short-circuits the manifest check.
        return PermissionVerifier.checkForApplicationUsageStatistics(this)
                && PermissionVerifier.checkForManifestPermissions(this)
    }

    // Checks permission status
    fun updatePermissionSwitch() {
        // The permission row shows only when a permission is missing and the first-run dialog has
        // already been offered; before that the dialog does the prompting. Icon and layout copy
        // the switch's visibility.
        if (::permissionSwitch.isInitialized) {
            val permissionEnabled = allPermissionsEnabled()
            log.d("Foreground service enabled on resume: $permissionEnabled")

            permissionSwitch.isChecked = permissionEnabled

            if (!permissionEnabled && askForPermissionDialogShown) {
                permissionWarningIcon.setImageBitmap(iconManager?.warningIcon)

                permissionSwitch.visibility = View.VISIBLE
            }
            else {
                permissionSwitch.visibility = View.GONE
            }

            permissionWarningIcon.visibility = permissionSwitch.visibility
            permissionLayout.visibility = permissionSwitch.visibility

            // Unchecking does nothing. Checking opens usage access first and defers the overlay
            // screen to the next onResume, or goes straight to the overlay screen if only that is
            // missing.
            permissionSwitch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    if (!PermissionVerifier.checkForApplicationUsageStatistics(this)) {
                        showUsageStatisticsActivity()
                        showManifestPermissionDialog = true
                    }
                    else if (!PermissionVerifier.checkForManifestPermissions(this)) {
                        showPermissionRequestActivity()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array counts as not granted; the result is only logged.
        val granted = grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED

        log.d("Permission granted $granted")
    }

    private fun checkForPermission() {
        // The first resume with a permission missing queues the dialog; later ones act only if the
        // user was just sent to usage access, queuing the overlay screen after
        // PERMISSION_DIALOG_DELAY.
        if (!PermissionVerifier.checkAll(this)) {
            if (!askForPermissionDialogShown) {
                requestPermissionFromUser()
                // Set now as well as inside the delayed block, so a resume during the delay does
                // not queue a second dialog.
                askForPermissionDialogShown = true
            }
            else if (showManifestPermissionDialog) {
                permissionAskHandler = Handler()
                permissionAskHandler?.postDelayed({ showPermissionRequestActivity() }, PERMISSION_DIALOG_DELAY)

                showManifestPermissionDialog = false
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun showUsageStatisticsActivity() {
        startActivity(Intent("android.settings.USAGE_ACCESS_SETTINGS"))
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun showPermissionRequestActivity() {
        // Opens the overlay settings for this package only while drawing over other apps is not
        // allowed; request code 1 is not checked here, and the new state is read again in
        // onResume.
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName))
            startActivityForResult(intent, 1)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestPermissionFromUser() {
        // The dialog is posted after PERMISSION_DIALOG_DELAY, and onDestroy removes it if the
        // activity goes away first.
        permissionAskHandler = Handler()
        permissionAskHandler?.postDelayed({
            AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setMessage(R.string.enable_permission)
                    .setPositiveButton(android.R.string.ok, { dialog, _ ->
                        log.d("Permission enabling confirmed")

                        dialog.dismiss()

                        if (!PermissionVerifier.checkForApplicationUsageStatistics(this)) {
                            showUsageStatisticsActivity()
                            showManifestPermissionDialog = true
                        }
                        else if (!PermissionVerifier.checkForManifestPermissions(this)) {
                            showPermissionRequestActivity()
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, { dialog, _ ->
                        log.d("Permission enabling cancelled")

                        dialog.dismiss()
                        // With the dialog counted as shown, this refresh makes the permission
                        // switch appear.
                        updatePermissionSwitch()
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show()

            askForPermissionDialogShown = true
        }, PERMISSION_DIALOG_DELAY)
    }

    ////
    // UI
    ////

    private fun updateApplicationList() {
        log.d("Update list")

        if (::appListView.isInitialized) {
            // Rows are enabled only when all permissions are granted and the activity switch is
            // on; a new adapter is built on each call.
            val permissionEnabled = allPermissionsEnabled()
            val switchEnabled = activitySwitch.isChecked

            log.d("Permission enabled $permissionEnabled, switch enabled $switchEnabled")

            appListView.adapter = AppListAdapter(this, apps, iconManager!!, permissionEnabled && switchEnabled)
            appListView.onItemClickListener = AdapterView.OnItemClickListener { _, _, selectedIndex, _ ->
                selectTime(selectedIndex)
            }
        }

        // Refreshed even when the list view is unbound.
        updateWarningView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_about -> {
                DialogManager.showAboutDialog(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getDisplaySize(): Pair<Int, Int> {
        // Inside with, this is the Point that getSize fills, while windowManager still resolves to
        // the activity; the pair is width then height.
        with (Point()) {
            windowManager.defaultDisplay.getSize(this)
            return Pair(x, y)
        }
    }

    private fun selectTime(appIndex: Int) {
        timeDialogClosing = false

        // Gets the same apps list and index; on dismiss the list and warning are rebuilt so edited
        // times show up.
        val dialog = TimeChoiceDialog(this, iconManager!!, appIndex, apps)

        dialog.setOnDismissListener({ _ ->
            updateApplicationList()
        })

        dialog.show()
    }

    companion object {
        /**
         * Milliseconds before a permission dialog or overlay screen appears, used by both
         * postDelayed calls.
         */
        const val PERMISSION_DIALOG_DELAY: Long = 1500
    }
}
