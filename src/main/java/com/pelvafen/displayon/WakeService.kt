/*
 * Runs in the background and keeps the screen awake while the foreground app has its own time
 * limit, releasing the screen once that limit passes with no touch. A Handler repeats
 * ActivityRunnable every CHECK_PERIOD while the screen is on. Each pass reads the foreground app's
 * limit and then takes or releases the full wake lock and the 1x1 touch overlay. The screen on/off
 * receiver starts and stops that loop, and touches on the overlay reset the timer. curApp,
 * curAppStartTime, wakeLock and touchLayout are shared by these callbacks, which all run on the
 * main thread.
 */
package com.pelvafen.displayon

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import com.pelvafen.easylog.Logger

@WrapWithEasyLog
class WakeService : Service(), View.OnTouchListener {

    companion object {
        const val WAKE_LOCK_TAG = "DisplayOnWakeLock"
        /**
         * Milliseconds between polls, so a time limit can be overrun by up to one period before
         * the screen is released.
         */
        const val CHECK_PERIOD: Long = 5000
        /**
         * One fixed id is used to show and to cancel, so repeated shows replace one notification
         * instead of stacking.
         */
        const val NOTIFICATION_ID = 444555
        const val NOTIFICATION_CHANNEL_ID = "display_on_notification_channel"
    }

    var log : Logger = Logger(javaClass.simpleName)

    /**
     * A single instance, so removeCallbacks in the screen-off receiver and onDestroy cancels
     * exactly what postDelayed queued.
     */
    val activityRunnable: ActivityRunnable = ActivityRunnable()

    /**
     * Null makes the next poll treat any tracked foreground app as new, taking the lock again and
     * restarting its timer.
     */
    var curApp: String? = null
    /**
     * Wall-clock milliseconds when curApp came to the foreground or when the overlay last saw a
     * touch.
     */
    var curAppStartTime: Long = 0
    var wakeUpReceiver: ScreenOnOffEventsReceiver? = null
    var handler: Handler? = null
    var binder: IBinder?=null

    /**
     * Non-null exactly while the lock is held, which keeps acquire and release from running twice.
     */
    var wakeLock: PowerManager.WakeLock? = null

    private var touchLayout: LinearLayout? = null
    private var windowManager: WindowManager? = null

    @SuppressLint("InvalidWakeLockTag")
    override fun onCreate() {
        super.onCreate()

        log.i("Creating service")

        val screenStateFilter = IntentFilter()
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF)

        wakeUpReceiver = ScreenOnOffEventsReceiver()
        registerReceiver(wakeUpReceiver, screenStateFilter)

        // A no-argument Handler binds to the calling thread's looper, which is the main thread in
        // onCreate, so polls and broadcasts never race on fields.
        handler = Handler()
        // If the screen is already off, the loop is not started here and the SCREEN_ON broadcast
        // starts it instead.
        if (isDisplayEnabled) {
            handler?.postDelayed(activityRunnable, CHECK_PERIOD)
        }

        // This finishes before the first poll reads cachedConfig, because that poll is queued on
        // this same thread CHECK_PERIOD later.
        AppConfig.deserialize(this)
    }

    @WrapWithEasyLog
    inner class ActivityRunnable : Runnable {

        var log: Logger = Logger(javaClass.simpleName)

        /**
         * Starts true so that a failing first check shows the notification and a passing one
         * cancels nothing.
         */
        private var permissionsEnabledPreviously = true

        override fun run() {
            val appActive = AppConfig.cachedConfig.active
            val appStatUsageEnabled = PermissionVerifier.checkForApplicationUsageStatistics(this@WakeService)

            if(appStatUsageEnabled && appActive) {

                val foregroundApp = ForegroundAppManager.getForegroundAppName(this@WakeService)
                val appMaxTime = AppSerializer.deserialize(foregroundApp, this@WakeService)
                // DEFAULT_DISPLAY_ON_TIME marks an app as not tracked, and that case goes to the
                // release branch below.
                if(appMaxTime != AppInfo.DEFAULT_DISPLAY_ON_TIME) {
                    if (curApp != foregroundApp) {
                        log.i("New  foreground app: $foregroundApp, replaces: $curApp" )

                        // When switching between two tracked apps, the lock already held is kept
                        // and only the timer restarts.
                        keepScreenOn()
                        createTrackEventWindow()

                        curApp = foregroundApp
                        curAppStartTime = System.currentTimeMillis()
                    } else {
                        if(appMaxTime != AppInfo.INF_DISPLAY_ON_TIME) {
                            // Whole seconds since start or last touch, e.g. start 1,000,000 ms and
                            // now 1,061,500 ms gives 61, which releases a 60 s limit.
                            val delta = (System.currentTimeMillis() - curAppStartTime) / 1000
                            if (delta >= appMaxTime) {
                                // app was active during max time - turn off screen
                                log.i("App timer elapsed: $foregroundApp: $delta / $appMaxTime (s)")
                                // curApp stays the same, so later polls of this app land here
                                // again, and both calls then do nothing because of their null
                                // checks.
                                restoreScreenLock()
                                deleteTrackEventWindow()
                            } else {
                                // app still active
                                log.i("App still in foreground: $foregroundApp: $delta / $appMaxTime (s)")

                                // Re-adds the overlay if it was removed earlier and otherwise does
                                // nothing.
                                createTrackEventWindow()
                            }
                        } else {
                            log.i("App visible infinitely: $foregroundApp")
                        }
                    }

                } else {
                    // application is filtered
                    restoreScreenLock()
                    deleteTrackEventWindow()
                    // Cleared so that returning to a tracked app starts a fresh timer.
                    curApp = null
                }
            } else {
                // When polling is skipped, any lock and overlay already present stay as they are.
                if (!appActive) {
                    log.d("Application set to inactive by the user")
                } else {
                    log.d("App usage statistics disabled")
                }
            }

            val permissionsEnabled = PermissionVerifier.checkAll(this@WakeService)
            if(permissionsEnabled) {
                if(!permissionsEnabledPreviously) dismissNotification()
            } else {
                // Shown only when the check goes from passing to failing, and dismissed only on
                // the reverse, so a lasting state does not re-post every period.
                if(permissionsEnabledPreviously) showNotification()
            }
            permissionsEnabledPreviously = permissionsEnabled

            // The loop only ends through removeCallbacks on screen off or destroy.
            handler?.postDelayed(this, CHECK_PERIOD)
        }

        private fun showNotification() {
            val targetIntent = Intent(this@WakeService, MainActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shows.
            val contentIntent = PendingIntent.getActivity(this@WakeService, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val nManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val builder : NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                buildNotificationOreo(nManager)
            } else{
                NotificationCompat.Builder(this@WakeService)
            }

            builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle (resources.getString(R.string.display_on_inactive_notification))
                .setContentText(resources.getString(R.string.enable_permission_notification))
                .setContentIntent(contentIntent)
                .build()
            nManager.notify(NOTIFICATION_ID, builder.build())
        }

        @TargetApi(Build.VERSION_CODES.O)
        private fun buildNotificationOreo(notificationManager: NotificationManager) : NotificationCompat.Builder {

            // Called on every show, but creating a channel with an existing id does not add a
            // second channel.
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "Permissions", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(mChannel)

            return NotificationCompat.Builder(this@WakeService, NOTIFICATION_CHANNEL_ID)
        }

        private fun dismissNotification() {
            val nManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nManager.cancel(NOTIFICATION_ID)
        }
    }

    // 1x1 overlay window used to detect user touches while an app is kept awake
    private fun createTrackEventWindow() {
        // A non-null touchLayout marks the overlay as created, even when it could not be attached.
        if(touchLayout == null) {
            if(!canDrawOverlay()) {
                log.w("Cannot draw overlays")
            }
            log.d("Creating track event window")

            // The layout is built even without overlay permission, which leaves it with no parent,
            // so deleteTrackEventWindow skips removeView.
            touchLayout = LinearLayout(this)
            val lp = LinearLayout.LayoutParams(1, 1)

            touchLayout?.layoutParams = lp
            touchLayout?.setOnTouchListener(this)

            val layoutFlag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }

            if(canDrawOverlay()) {
                val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
                val mParams = WindowManager.LayoutParams(
                    1, 1,
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT
                )
                mParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL or Gravity.TOP

                windowManager.addView(touchLayout, mParams)
            }
        }
    }

    private fun deleteTrackEventWindow() {
        if(touchLayout != null) {
            if(!canDrawOverlay()) {
                log.w("Cannot draw overlays")
            }
            log.d("Deleting track event window")

            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            // Without the overlay permission the layout was never added to the window manager.
            if (touchLayout?.parent != null) windowManager.removeView(touchLayout)
            touchLayout = null
        }
    }

    private fun canDrawOverlay(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android M the overlay permission is granted at install, so no runtime check
            // exists.
            Settings.canDrawOverlays(this)
        } else {
            true
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        log.i("touched")
        curAppStartTime = System.currentTimeMillis()
        // Returning false does not consume the event, so the touch still reaches the app beneath.
        return false
    }

    private val isDisplayEnabled: Boolean
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isDisplayEnabledCurrent
            } else {
                isDisplayEnabledDeprecated
            }
        }

    @get:TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private val isDisplayEnabledCurrent: Boolean
        get() {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            log.d("Display enabled ${powerManager.isInteractive}")
            return powerManager.isInteractive
        }

    @get:TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @get:Suppress("DEPRECATION")
    private val isDisplayEnabledDeprecated: Boolean
        get() {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            return powerManager.isScreenOn
        }

    @SuppressLint("WakelockTimeout")
    private fun keepScreenOn() {
        log.d("Keep screen on, lock active: ${wakeLock != null}")

        if (wakeLock == null) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // Acquired with no timeout, so it stays held until restoreScreenLock or the screen-off
            // receiver releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKE_LOCK_TAG)
            wakeLock?.acquire()
        }
    }

    private fun restoreScreenLock() {
        log.d("Restore screen lock, active: ${wakeLock != null}")

        if (wakeLock != null) {
            wakeLock?.release()
            wakeLock = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Polling stops first so that a queued run cannot take the lock again after it is
        // released.
        handler?.removeCallbacks(activityRunnable)
        restoreScreenLock()
        deleteTrackEventWindow()
        unregisterReceiver(wakeUpReceiver)
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log.i("Starting service")
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    @WrapWithEasyLog
    inner class ScreenOnOffEventsReceiver : BroadcastReceiver() {

        var log: Logger = Logger(javaClass.simpleName)

        override fun onReceive(context: Context, intent: Intent) {
            log.d("Wake up event received")

            val action = intent.action
            if (action == Intent.ACTION_SCREEN_ON) {
                log.d("Screen on")
                // The first poll after the screen turns on comes one period later.
                handler?.postDelayed(activityRunnable, CHECK_PERIOD)
            } else if (action == Intent.ACTION_SCREEN_OFF) {
                log.d("Screen off")

                // Cleared so the app in front after the screen turns on counts as new; the lock is
                // dropped here, but the overlay is left attached.
                curApp = null
                handler?.removeCallbacks(activityRunnable)

                if (wakeLock != null) {
                    wakeLock?.release()
                    wakeLock = null
                }
            }
        }
    }
}
