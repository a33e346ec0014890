/*
 * Supplies one row per AppInfo to an Android list, showing the icon, the label and the chosen
 * time's label. A warning icon appears when that time is shorter than the system screen timeout.
 * The enabled flag both blocks row clicks through isEnabled and tints rows grey. The timeout is
 * read once, when the adapter is built.
 */
package com.pelvafen.displayon

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pelvafen.easylog.Logger

class AppListAdapter(private val context: Context,
                     private val appInfos: List<AppInfo>,
                     private val iconManager: IconManager,
                     val enabled: Boolean)
    : BaseAdapter() {

    lateinit var log: Logger

    // Translucent grey background for rows of a disabled list
    private val inactiveColor = 0x107F7F7F
    private val timeLabels = context.resources.getStringArray(R.array.time_values_short)
    private val displayOnTimeSetting = ForegroundAppManager.getScreenTimeout(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val appInfo = appInfos[position]
        // Reuses the recycled row when the list passes one and inflates a new row only otherwise.
        val mainView = convertView
                ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.app_list_item, parent, false)

        val imageView = mainView.findViewById<ImageView>(R.id.app_item_icon)
        val warningImageView = mainView.findViewById<ImageView>(R.id.app_item_warning)
        val appTitleView = mainView.findViewById<TextView>(R.id.app_item_title)
        val timeView = mainView.findViewById<TextView>(R.id.app_item_status)

        imageView.setImageBitmap(appInfo.icon)
        warningImageView.setImageBitmap(iconManager.warningIcon)
        appTitleView.text = appInfo.label?: "Unnamed"
        // timeLabels is indexed by position in AppInfo.TIME_VALUES, so the string array must list
        // its labels in that same order; a 300-second time takes the label at index 4.
        timeView.text = timeLabels[AppInfo.timeValueIndexWithDefault(appInfo.displayOnTime)]

        val appTime = appInfo.displayOnTime
        // Default and unlimited times are excluded because their sentinel values 0 and -1 would
        // always compare below the timeout.
        if ((appTime != AppInfo.DEFAULT_DISPLAY_ON_TIME) && (appTime != AppInfo.INF_DISPLAY_ON_TIME) && (appTime < displayOnTimeSetting)) {
            warningImageView.visibility = View.VISIBLE
        } else {
            warningImageView.visibility = View.GONE
        }
        val padding = iconManager.iconMargin
        imageView.setPadding(padding, padding, padding, padding)
        appTitleView.setPadding(padding, padding, padding, padding)
        timeView.setPadding(padding, padding, padding, padding)

        if (!enabled) {
            mainView.setBackgroundColor(inactiveColor)
        }

        return mainView
    }

    override fun isEnabled(position: Int): Boolean {
        return enabled
    }

    override fun getItem(index: Int): Any {
        return appInfos[index]
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getCount(): Int {
        return appInfos.size
    }

}
