/*
 * A dialog that lets the user pick a display-on time for one app in a list. onCreate builds one
 * radio row per time label, paired with AppInfo.TIME_VALUES by position. Rows whose time is
 * shorter than the system screen timeout get a warning icon, and the row matching the app's
 * current value is checked. A click maps the row's index back to a time value, stores it on
 * apps[appIndex], saves the whole list and dismisses the dialog half a second later.
 */
package com.pelvafen.displayon

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton

import butterknife.BindView
import butterknife.ButterKnife

import com.pelvafen.displayon.generated.com_pelvafen_displayon_TimeChoiceDialoglog
import com.pelvafen.easylog.Logger

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.Conversions
import org.aspectj.runtime.reflect.Factory

class TimeChoiceDialog(context: Context, private val iconManager: IconManager, private val appIndex: Int, private val apps: List<AppInfo>) : Dialog(context), View.OnClickListener {

    lateinit var log: Logger

    @BindView(R.id.time_choice_items) lateinit var timeItems: LinearLayout
    @BindView(R.id.main_warning) lateinit var warningLabel: LinearLayout

    // The generated logging aspect injects the logger on construction
    init {
        val point = Factory.makeJP(initJoinPoint, this, this,
                arrayOf<Any?>(context, iconManager, Conversions.intObject(appIndex), apps))
        com_pelvafen_displayon_TimeChoiceDialoglog.aspectOf().main(point, this)
    }

    private val timeLabels = context.resources.getStringArray(R.array.time_values)
    private val radioButtons = ArrayList<RadioButton>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.time_choice_dialog)
        ButterKnife.bind(this)

        val systemDisplayOnTime = ForegroundAppManager.getScreenTimeout(context)
        // The default and infinite markers are left out, so they never trigger a warning.
        val regularTimeValues = AppInfo.TIME_VALUES.filter { timeValue -> timeValue != AppInfo.DEFAULT_DISPLAY_ON_TIME && timeValue != AppInfo.INF_DISPLAY_ON_TIME }

        // The warning appears when any regular value is below the system timeout. With a timeout
        // of 60 and a regular value of 30, warning is true.
        val warning = regularTimeValues.any { displayTime -> displayTime < systemDisplayOnTime }
        if (!warning) {
            warningLabel.visibility = View.GONE
        }

        // zip stops at the shorter list, so radioButtons index i lines up with TIME_VALUES index i
        // for every row built.
        timeLabels.zip(AppInfo.TIME_VALUES).forEach { (label, timeValue) ->
            val timeLabelRow = layoutInflater.inflate(R.layout.time_value_item, timeItems, false)
            val icon = timeLabelRow.findViewById<ImageView>(R.id.time_value_warning_icon)
            val timeLabelText = timeLabelRow.findViewById<RadioButton>(R.id.time_value)
            timeLabelText.setOnClickListener(this@TimeChoiceDialog)
            if (warning) {
                icon.setImageBitmap(iconManager.warningIcon)
                // Only regular values below the timeout show the icon. INVISIBLE keeps the icon's
                // space, unlike GONE in the no-warning branch.
                if (timeValue >= systemDisplayOnTime || timeValue !in regularTimeValues) {
                    icon.visibility = View.INVISIBLE
                }
            } else {
                icon.visibility = View.GONE
            }
            timeLabelText.text = label
            timeItems.addView(timeLabelRow)
            radioButtons.add(timeLabelText)
        }

        val index = getSelectedTimeValIndex(appIndex)
        selectRadioButton(radioButtons[index])
    }

    private fun selectRadioButton(target: View) {
        radioButtons.forEach {
            // Each button sits in its own inflated row, so no RadioGroup enforces a single choice;
            // this loop unchecks every button except the target.
            it.isChecked = (it == target)
        }
    }

    private fun getDisplayTime(itemIndex: Int): Int {
        val timeValues = AppInfo.TIME_VALUES

        // An out-of-range index falls back to the default time, for example -1 from indexOf when
        // the view is not one of the rows.
        return when (itemIndex) {
            in 0 until timeValues.size -> timeValues[itemIndex]
            else -> {
                log.w("Unknown time index $itemIndex, set to default")
                AppInfo.DEFAULT_DISPLAY_ON_TIME
            }
        }
    }

    private fun getSelectedTimeValIndex(index: Int): Int {
        // An invalid app index selects the first row.
        if (index < 0 || index >= apps.size ) {
            log.w("Wrong app index $index")
            return 0
        }
        val appInfo = apps[index]

        // Each value is paired with its index, and the first value equal to the app's current time
        // is taken; no match also gives index 0.
        return AppInfo.TIME_VALUES.zip(AppInfo.TIME_VALUES.indices)
            .find { (displayTime, _) -> displayTime == appInfo.displayOnTime }
            ?.second ?: 0
    }

    override fun onClick(button: View) {

        val valIndex = radioButtons.indexOf(button)
        val newVal = getDisplayTime(valIndex)

        // The shared list is changed in place and then written out whole.
        apps[appIndex].displayOnTime = newVal
        AppSerializer.serializeAll(apps, context)
        selectRadioButton(button)

        // Handler() posts to the calling thread's looper, so dismiss runs 500 ms after the new
        // check is applied.
        Handler().postDelayed({ dismiss() }, 500)
    }

    companion object {
        /**
         * Describes the constructor once for the whole class. The instance init passes it, with
         * the constructor arguments, to the aspect that sets log.
         */
        private val initJoinPoint: JoinPoint.StaticPart

        init {
            val factory = Factory("TimeChoiceDialog.kt", TimeChoiceDialog::class.java)
            initJoinPoint = factory.makeSJP("initialization",
                    factory.makeConstructorSig("1", "com.pelvafen.displayon.TimeChoiceDialog",
                            "android.content.Context:com.pelvafen.displayon.IconManager:int:java.util.List",
                            "context:iconManager:appIndex:apps", ""), 16)
        }
    }
}
