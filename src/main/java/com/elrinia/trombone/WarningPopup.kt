/*
 * Shows a full-screen warning with the text resource msgid over a SettingsActivity and records it
 * in the activity's popupWindow and isWarningPopup fields; tapping anywhere on it, or its ok
 * button, dismisses it, and the dismiss listener resets both fields.
 */
package com.elrinia.trombone

import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

class WarningPopup(val activity: SettingsActivity, msgid: Int) :
    View.OnClickListener {
    val textView: TextView
    val window: PopupWindow

    override fun onClick(oview: View) {
        window.dismiss()
    }

    init {
        val inflater = activity
            .layoutInflater

        val view = inflater.inflate(R.layout.warning_popup, null)
        // These flags keep the status and navigation bars hidden while the popup is shown.
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

        // The popup covers the whole screen, so a tap anywhere on it dismisses it.
        window = PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)
        window.setOnDismissListener {
            activity.popupWindow = null
            activity.isWarningPopup = false
        }

        // Set before the popup is shown so the activity already treats a warning as open; the
        // dismiss listener resets them.
        activity.isWarningPopup = true
        activity.popupWindow = window

        window.setFocusable(true)
        window.setOutsideTouchable(true)
        window.update()
        window.showAtLocation(activity.findViewById<View>(android.R.id.content), Gravity.CENTER, 0, 0)

        view.setOnClickListener(this)

        view.findViewById<View>(R.id.ok).setOnClickListener(this)
        textView = view.findViewById<TextView>(R.id.text)
        textView.setText(msgid)
    }
}
