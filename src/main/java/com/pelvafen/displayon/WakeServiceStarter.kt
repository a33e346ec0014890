/*
 * Starts WakeService on any broadcast it receives by sending an explicit intent for that class,
 * since onReceive does not check the intent's action.
 */
package com.pelvafen.displayon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelvafen.easylog.Logger

class WakeServiceStarter : BroadcastReceiver {
    var log: Logger = Logger(javaClass.simpleName)

    @WrapWithEasyLog
    constructor() : super()

    override fun onReceive(context: Context, intent: Intent) {
        log.i("Boot intent received - starting wake up service")

        val startupIntent = Intent("com.pelvafen.displayon.WakeService")
        startupIntent.setClass(context, WakeService::class.java)
        context.startService(startupIntent)
    }
}
