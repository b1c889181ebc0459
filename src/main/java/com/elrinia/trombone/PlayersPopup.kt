/*
 * Shows a popup of player-choice buttons, either the three-button short list or the longer
 * instrument list, and turns a button press into calls on model.score and the button painter. The
 * init block inflates the matching layout, opens it as a window only when show is set, registers
 * itself with the activity's cursor and binds each button in the chosen list. Clicks on views come
 * in through onClick, and clicks by id come through the Popupper interface, so both reach
 * onClickId. Picking the pointing button in the short list replaces this popup with a long-list
 * popup instead of changing players.
 */
package com.elrinia.trombone

import android.transition.Slide
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow

//Bring up the player buttons and wire them to the model.
class PlayersPopup(_activity: RenderActivity, shortlist: Boolean, show: Boolean): View.OnClickListener, Popupper
{
    val activity: RenderActivity
    val model: GeoViewModel
    val shortlist: Boolean

    val popupView: View
    var window: PopupWindow? = null
    val buttons: Array<ButtonSpec>

    init {
        activity = _activity
        model = activity.model
        this.shortlist = shortlist

        // The spec arrays live in the companion object, so every popup of the same list shares the
        // same ButtonSpec objects.
        buttons = if(shortlist) slbuttons else llbuttons

        if (shortlist) {
            popupView = activity.layoutInflater.inflate(R.layout.splayer_popup, null)
        } else {
            popupView = activity.layoutInflater.inflate(R.layout.player_popup, null)
        }
        popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        if (show) {
            window = PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Dismissing the window clears the activity's popup reference, ends the cursor's popup
            // mode and calls displayForPlay(1).
            window!!.setOnDismissListener{
                activity.popup = null
                activity.cursor?.endPopup()
                activity.displayForPlay(1)
            }
            window!!.setFocusable(false)
            // Outside taps close the popup only when the model does not need the cursor.
            window!!.setOutsideTouchable(!model.needCursor)
            window!!.update()

            window!!.setEnterTransition(Slide())

            window!!.showAtLocation(activity.findViewById<View>(android.R.id.content), Gravity.CENTER, 0, 0)
        }
        // This runs even when show is false, so the cursor is attached to popups that have no
        // window.
        activity.cursor?.startPopup(this)
        for (spec in buttons) {
            val bv = popupView.findViewById<View>(spec.id) as ImageButton
            bv.setOnClickListener(this)
            // This overwrites the button reference in the shared spec, so the most recently built
            // popup owns it.
            spec.button = bv
        }

        if(shortlist){ //Make the "shortcuts" shortcuts to the paparazzi buttons
            popupView.findViewById<View>(R.id.full).setOnClickListener(this)
            popupView.findViewById<View>(R.id.solo).setOnClickListener(this)
            popupView.findViewById<View>(R.id.more).setOnClickListener(this)
        }

        // A tap on the background also reaches onClickId; if its id matches no spec, only the
        // repaint and the dismissal happen.
        popupView.setOnClickListener(this)

        val bp = model.buttonPainter
        // The painter's cursor is reset to the first button each time a popup is built.
        bp.cursor = 0
        bp.paint(activity)

    }

    override fun onClick(view: View) {
        onClickId(view.id)
    }

    override fun onClickId(viewid: Int) {
        // The short-list ids full, solo and more are mapped to b11, b12 and b13 before matching,
        // so they behave the same as the long list's first three buttons.
        var clickid = viewid
        if (clickid == R.id.full) //Make the "shortcuts" shortcuts to the paparazzi buttons
            clickid = R.id.b11
        if (clickid == R.id.solo)
            clickid = R.id.b12
        if (clickid == R.id.more)
            clickid = R.id.b13

        val bp = model.buttonPainter
        for (spec in buttons) {
            if (clickid == spec.id) {
                // Any match other than b13 in the long list leaves point mode and ends the
                // cursor's pointing, whatever mode was active before.
                if(spec.id == R.id.b13 && !shortlist) {
                    model.pointMode = true
                    model.score.clearPointed()
                    activity.cursor?.startPoint()
                    activity.pointToPlayer(model.score.players?.getFirstPoint())

                } else { //whatever state we were in
                    activity.cursor?.endPoint()
                    model.pointMode = false
                }

                // The early return skips the repaint and the dismissal below, because the new
                // long-list popup paints itself in its init block.
                if(spec.id == R.id.b13 && shortlist) { //go to long list
                    window!!.dismiss()
                    activity.popup = PlayersPopup(activity, false, true)
                    return
                } else  {
                    // b12 calls changePlayers with "" and 1, and every other button calls it with
                    // its alt and 0, including b13 in the long list, which therefore also calls
                    // changePlayers("", 0).
                    if (spec.id == R.id.b12)
                        model.score.changePlayers("", 1)
                    else
                        model.score.changePlayers(spec.alt, 0)
                }
                bp.players = spec.resource
            }
        }
        // The repaint and the dismissal run after every click, matched or not.
        bp.paint(activity)

        if (window != null) {
            window!!.dismiss()
        }

    }

    override fun getButtonSpec(index: Int): ButtonSpec {
        return buttons[index]
    }

    override fun highlightButton(index: Int) {
        for (i in buttons.indices) {
            // Exactly one button, the one at index, gets the highlighted background, and every
            // other button is reset; an index outside the range leaves all of them unhighlighted.
            val bv = popupView.findViewById<View>(buttons[i].id) as ImageButton
            if (i == index)
                bv.setBackgroundResource(R.drawable.rrwo96)
            else
                bv.setBackgroundResource(R.drawable.rrw96)
        }
    }

    override fun dismiss() {
        if (window != null) window!!.dismiss()
    }

    override fun state(): Int {
        // Returns the constant 2 for every PlayersPopup, whatever its list or visibility.
        return 2
    }

    companion object {

        /**
         * The long list has 13 specs, and its first three reuse the ids b11 to b13 that the short
         * list also uses.
         */
        val llbuttons = arrayOf(
                ButtonSpec(R.id.b11, R.drawable.allinstr256, "", 0, 4, -1, 2),
                ButtonSpec(R.id.b12, R.drawable.highlight128, "", 0, 5, 1, 3),
                ButtonSpec(R.id.b13, R.drawable.ofinger96, "", 0, 7, 2, 0),
                ButtonSpec(R.id.b21, R.drawable.flute128, "flute", 1, 8, -1, 5),
                ButtonSpec(R.id.b22, R.drawable.tuba128, "tuba", 2, 9, 4, 6),
                ButtonSpec(R.id.b23, R.drawable.oboe128, "oboe", 2, 10, 5, 7),
                ButtonSpec(R.id.b24, R.drawable.horn128, "horn", 3, 11, 6, 0),
                ButtonSpec(R.id.b31, R.drawable.trombone128, "trombone", 4, 12, -1, 9),
                ButtonSpec(R.id.b32, R.drawable.trumpet128, "trumpet", 5, 12, 8, 10),
                ButtonSpec(R.id.b33, R.drawable.clarinet128, "clarinet", 6, 13, 9, 11),
                ButtonSpec(R.id.b34, R.drawable.sax128, "sax", 7, 13, 10, 0),
                ButtonSpec(R.id.b42, R.drawable.dog128, "dog", 9, 0, -1, 13),
                ButtonSpec(R.id.b43, R.drawable.car128, "car", 10, 0, 12, 0))

        val slbuttons: Array<ButtonSpec> = arrayOf(
                ButtonSpec(R.id.b11, R.drawable.allinstr256, "", 0, 2, 0, 0),
                ButtonSpec(R.id.b12, R.drawable.highlight128, "", 1, 3, 0, 0),
                ButtonSpec(R.id.b13, R.drawable.ofinger96, "", 2, 0, 0, 0))

       val demo = arrayOf( DemoSpec(34, R.id.b13), DemoSpec(84, R.id.b11)   )
    }
}
