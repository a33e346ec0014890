/*
 * Stores per-package display-on times in a private SharedPreferences file and keeps an in-memory
 * copy. The first read loads every Int entry from preferences and sets a flag, and later reads
 * return the cached map without reading preferences again. serializeAll rewrites both the file and
 * the cache from scratch, storing only apps whose time differs from
 * AppInfo.DEFAULT_DISPLAY_ON_TIME, so a package absent from both reads back as the default.
 */
package com.pelvafen.displayon

import android.content.Context
import com.pelvafen.easylog.Logger

object AppSerializer {

    private val APPS_CONFIG = "APPS_CONFIG"

    var log: Logger = Logger(javaClass.simpleName)

    private var appDisplayOnTimeCacheLoaded = false

    private val appDisplayOnTimeCache = mutableMapOf<String, Int>()

    fun deserializeAll(apps: List<AppInfo>, context: Context) {
        log.d("Deserializing applications")
        val appData = getAppData(context)
        apps.forEach { it.displayOnTime = appData[it.appInfo.packageName] ?: AppInfo.DEFAULT_DISPLAY_ON_TIME }
    }

    private fun getAppData(context: Context): MutableMap<String, Int> {
        if (!appDisplayOnTimeCacheLoaded) {
            appDisplayOnTimeCache.putAll(obtainFromSharedPrefs(context))
        } else {
            log.d("Using cached app data")
        }
        return appDisplayOnTimeCache
    }

    private fun obtainFromSharedPrefs(context: Context): Map<String, Int> {
        val prefs = context.getSharedPreferences(APPS_CONFIG, Context.MODE_PRIVATE)
        val readData = prefs.all.entries.associate { (key, value) ->
            if (key != null && value is Int) key to value
            else "" to 0
        }
        log.d("Load app data from shared preferences:\n$readData")
        appDisplayOnTimeCacheLoaded = true
        return readData
    }

    /**
     * For a package never saved, or last saved with the default time, this returns
     * AppInfo.DEFAULT_DISPLAY_ON_TIME.
     */
    fun deserialize(packageName: String, context: Context) = getAppData(context)[packageName] ?: AppInfo.DEFAULT_DISPLAY_ON_TIME

    fun serializeAll(apps: List<AppInfo>, context: Context) {
        log.d("Serializing applications")
        val prefs = context.getSharedPreferences(APPS_CONFIG, Context.MODE_PRIVATE)
        val edit = prefs.edit()
        // Clearing first drops packages that are back at the default or are not in apps, because
        // only non-default apps are written back.
        edit.clear()
        appDisplayOnTimeCache.clear()
        apps.filter { it.displayOnTime != AppInfo.DEFAULT_DISPLAY_ON_TIME }
                .forEach {
                    edit.putInt(it.appInfo.packageName, it.displayOnTime)
                    appDisplayOnTimeCache[it.appInfo.packageName] = it.displayOnTime
                }
        edit.apply()
    }
}
