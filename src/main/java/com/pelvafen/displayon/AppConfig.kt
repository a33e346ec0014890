/*
 * Holds the app's two boolean settings in a process-wide cached Config and moves it to and from
 * the private CONFIG shared preferences. Until deserialize runs, both flags keep their built-in
 * true values. Callers change cachedConfig's fields in place and then call serialize to store
 * them.
 */
package com.pelvafen.displayon

import android.content.Context
import com.pelvafen.easylog.Logger

object AppConfig {
    var log: Logger = Logger(javaClass.simpleName)

    private val CONFIG = "CONFIG"
    private val CFG_ACTIVE = "ACTIVE"
    private val CFG_SHOW_SYS_APPS = "SHOW_SYS_APPS"

    data class Config(var active: Boolean, var showSystemApps: Boolean)
    var cachedConfig: Config = Config(active = true, showSystemApps = true)
        private set

    fun deserialize(context: Context) {
        val prefs = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE)
        cachedConfig = Config(
            prefs.getBoolean(AppConfig.CFG_ACTIVE, true),
            prefs.getBoolean(AppConfig.CFG_SHOW_SYS_APPS, true)
        )

        log.d("Deserializing config: $cachedConfig")
    }

    fun serialize(context: Context) {
        log.d("Serializing config $cachedConfig")
        val prefs = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE)
        val editor = prefs.edit().apply {
            // Clearing first leaves the file holding only these two keys after the write.
            clear()
            putBoolean(AppConfig.CFG_ACTIVE, cachedConfig.active)
            putBoolean(AppConfig.CFG_SHOW_SYS_APPS, cachedConfig.showSystemApps)
        }
        editor.commit()
        log.d("Preference update successful")
    }
}
