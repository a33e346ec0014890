/*
 * Shows a title-less About dialog built from R.layout.dialog_about. The close button dismisses it.
 * Tapping the link image dismisses it and then starts an ACTION_VIEW intent for the fixed URL,
 * which the system resolves to a browser.
 */
package com.pelvafen.displayon

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Window
import android.widget.Button
import android.widget.ImageView

object DialogManager {

    private val PELVAFEN_URL = "http://www.developer.example"

    fun showAboutDialog(context: Context) {
        // The context must be able to host a window, such as an Activity, or showing the dialog
        // fails.
        val aboutDialog = Dialog(context)
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        aboutDialog.setContentView(R.layout.dialog_about)
        // These lines throw if the layout lacks these ids or they have other view types.
        val dialogButton = aboutDialog.findViewById<Button>(R.id.about_close)
        dialogButton.setOnClickListener { aboutDialog.dismiss() }
        val linkButton = aboutDialog.findViewById<ImageView>(R.id.about_page_link)
        linkButton.setOnClickListener({
            aboutDialog.dismiss()
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(PELVAFEN_URL))
            context.startActivity(browserIntent)
        })
        aboutDialog.show()
    }
}
