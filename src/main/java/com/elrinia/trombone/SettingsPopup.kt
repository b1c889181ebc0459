/*
 * Shows a full-screen popup that lists the options of one SettingsEntry as radio-button or
 * checkbox rows, using at most the seven row views in the layout. The constructor builds and shows
 * the window, registers it with the activity and fills one row per entry option. onClick sends
 * taps on a row or its button to entry.setOrToggle and then calls updateFunc. updateButtons reads
 * entry.isSet to sync every button and highlight the cursor row, and updateCursor and clickCursor
 * let key navigation move and activate that cursor.
 */
package com.elrinia.trombone

import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

class SettingsPopup(val activity:SettingsActivity, val entry:SettingsEntry, val updateFunc: () -> Unit) :
    View.OnClickListener {

    val buttons = ArrayList<CompoundButton>()
    /**
     * -1 means no highlighted row; it starts at 0 only when the model asks for a cursor.
     */
    var lineCursor = -1
    val lines:Array<View>
    val window:PopupWindow

    init {

        if (activity.model.needCursor) lineCursor = 0

        val inflater = activity.getLayoutInflater()
        val view = inflater.inflate(R.layout.setting_popup, null)
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window = PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)

        // popupWindow is left alone while a warning popup is showing, so the warning keeps its
        // reference.
        window.setOnDismissListener {
            activity.settingsPopup = null
            if (!activity.isWarningPopup) activity.popupWindow = null
        }
        activity.popupWindow = window

        // Focusable so key events reach the view's key listener below.
        window.isFocusable = true
        window.isOutsideTouchable = true
        window.update()


        val root = activity.findViewById<View>(android.R.id.content)

        // Intercept various buttons on the back and navigation bars
        view.setOnKeyListener { v, keyCode, event -> activity.myOnKey(event) }

        window.showAtLocation(root, Gravity.CENTER, 0, 0)

        // The inner panel's listener matches nothing in onClick, so taps on it absorb the touch
        // without closing the popup.
        view.setOnClickListener(this)
        val inner = view.findViewById<View>(R.id.inner)
        inner.setOnClickListener(this)

        val okbutton = view.findViewById<View>(R.id.ok)
        okbutton.setOnClickListener(this)

        val title = view.findViewById<TextView>(R.id.title)
        title.text = activity.getLocalText(entry.title)

        // Row i pairs with entry.names[i], buttons[i] and entry.isSet(i).
        lines = arrayOf(
            view.findViewById(R.id.line1),
            view.findViewById(R.id.line2),
            view.findViewById(R.id.line3),
            view.findViewById(R.id.line4),
            view.findViewById(R.id.line5),
            view.findViewById(R.id.line6),
            view.findViewById(R.id.line7))

        // Each row shows one kind of button and hides the other as INVISIBLE, which keeps its
        // space; buttons gets exactly one button per row, in row order.
        for (i in 0 until entry.count()) {
            val line = lines[i]
            val settingsString = entry.names[i]
            val radio = line.findViewById<CompoundButton>(R.id.radio)
            val check = line.findViewById<CompoundButton>(R.id.check)
            if (entry.type == SettingsEntry.SType.RADIO) {
                check.visibility = View.INVISIBLE
                radio.visibility = View.VISIBLE
                buttons.add(radio)
                radio.setOnClickListener(this)
            } else {
                check.visibility = View.VISIBLE
                radio.visibility = View.INVISIBLE
                buttons.add(check)
                check.setOnClickListener(this)
            }
            line.setOnClickListener(this)

            val iview = line.findViewById<ImageView>(R.id.image)
            // An img of -1 (the SettingsString default) means the row has no picture.
            if (settingsString.img == -1) {
                iview.visibility = View.INVISIBLE
            } else {
                iview.setImageResource(settingsString.img)
            }
            val tview = line.findViewById<TextView>(R.id.text)
            tview.text = activity.getLocalText(settingsString.name)
        }

        updateButtons()

        // Unused rows are GONE so they take no space in the popup.
        for (i in entry.count() until lines.size) {
            lines[i].visibility = View.GONE
        }
    }

    /**
     * A cursor of -1 is first clamped to 0, so the first press already moves: with 3 rows, down
     * goes -1 to 0 to 1. It stops at row 0 and at the last row.
     */
    fun updateCursor(up:Boolean) {

        if (lineCursor < 0) lineCursor = 0
        if (up) {
            when { lineCursor > 0 -> lineCursor -=1 }
        } else {
            when { lineCursor < entry.count()-1 -> lineCursor +=1 }
        }
        updateButtons()
    }

    fun updateButtons() {
        for (i in 0 until buttons.size) {
            val value = entry.isSet(i)
            val button = buttons[i]

            button.isChecked = value
            if (i == lineCursor) {
                lines[i].setBackgroundColor(activity.getResources().getColor(R.color.fbackground))
            } else {
                lines[i].setBackgroundColor(activity.getResources().getColor(R.color.transparent))
            }
        }
    }

    /**
     * At -1 there is no row to click, so nothing happens.
     */
    fun clickCursor() {
        onClick(lines.getOrNull(lineCursor))
    }

    override fun onClick(oview: View?) {
        if (oview == null) return
        val id = oview.getId()
        if (id == R.id.ok || id == R.id.outer) {
            window.dismiss()
        } else {
            for (i in 0 until entry.count()) {
                if (oview == buttons[i] || oview == lines[i]) {
                    entry.setOrToggle(i)
                   // A radio choice is final, so the popup closes; checkboxes stay open and
                   // repaint. updateFunc runs afterwards in both cases.
                   if (entry.type == SettingsEntry.SType.RADIO) {
                       window.dismiss()
                    } else {
                        updateButtons()
                    }

                    updateFunc()
                    break
                }
            }
        }
    }
}
