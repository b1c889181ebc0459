/*
 * Shows an immersive popup of effect buttons that set the score's minor mode and warp type, or the
 * model's speed multiplier, and copy each choice into the shared button painter. The constructor
 * inflates the layout and can open it as a centered PopupWindow. It then hands itself to the
 * activity's cursor and sets itself as click listener on every button in the shared table. A click
 * goes through onClickId, which applies the matching entry, repaints and dismisses; the dismiss
 * listener then clears the activity's popup reference and resumes play. With show false no window
 * exists, so the buttons are wired and painted but dismissing does nothing.
 */
package com.elrinia.trombone

import android.transition.Slide
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.PopupWindow

class EffectsPopup(val activity: RenderActivity, show: Boolean) : View.OnClickListener, Popupper {
    val model = activity.model
    var window: PopupWindow? = null
    val popupView: View = activity.getLayoutInflater().inflate(R.layout.effect_popup, null)

    override fun onClick(view: View) {
        onClickId(view.id)
    }

    override fun dismiss() {
        // The window stays null when the popup was built with show false, so dismissing is then a
        // no-op.
        if (null != window)
            window!!.dismiss()
    }

    override fun getButtonSpec(ix: Int):ButtonSpec {
        return buttons[ix]
    }

    override fun highlightButton(ind: Int) {
        // The first entry uses one background pair, the second another and the rest a third; the
        // entry at ind gets the first-named drawable of its pair, so an ind outside the table
        // highlights nothing.
        for (i in buttons.indices) {
            val button = popupView.findViewById<ImageButton>(buttons[i].id)
            if (i == 0)
                button.setBackgroundResource(if (i == ind) R.drawable.rrbo96 else R.drawable.rrb96)
            else if (i == 1)
                button.setBackgroundResource(if (i == ind) R.drawable.rrgo96 else R.drawable.rrg96)
            else
                button.setBackgroundResource(if (i == ind) R.drawable.rrwo96 else R.drawable.rrw96)
        }
    }

    override fun onClickId(viewid: Int) {
        val score = model.score
        val buttonPainter = model.buttonPainter
        // Every entry whose id matches is applied; an id with no match changes nothing but still
        // reaches the repaint and dismiss below.
        for (buttonspec in buttons) {
            if (buttonspec.id == viewid) {
                if (buttonspec.alt == "major") {
                    score.setMinor(false)
                    buttonPainter.grey = false
                } else if (buttonspec.alt == "minor") {
                    score.setMinor(true)
                    buttonPainter.grey = true
                } else if (buttonspec.alt == "circle") {
                    score.setWarpType(0)
                    buttonPainter.effect = buttonspec.resource
                } else if (buttonspec.alt == "triangle") {
                    score.setWarpType(1)
                    buttonPainter.effect = buttonspec.resource
                } else if (buttonspec.alt == "square") {
                    score.setWarpType(2)
                    buttonPainter.effect = buttonspec.resource
                } else if (buttonspec.alt == "speed1") {
                    // .375f * 4 evaluates to 1.5, so speed1, speed2 and speed3 give multipliers of
                    // 1.5, 1.0 and 0.66.
                    model.speedmult = .375f * 4
                    buttonPainter.speed = buttonspec.resource
                } else if (buttonspec.alt == "speed2") {
                    model.speedmult = 1.0f
                    buttonPainter.speed = buttonspec.resource
                } else if (buttonspec.alt == "speed3") {
                    model.speedmult = 0.66f
                    buttonPainter.speed = buttonspec.resource
                }
            }
        }
        buttonPainter.paint(activity)
        dismiss()
    }

    override fun state(): Int {
        return 3
    }


    companion object {
        /**
         * Shared by all popups: each new instance's init block stores its own ImageButton into
         * these entries, overwriting the previous popup's references; getButtonSpec and
         * highlightButton index this same order.
         */
        val buttons =
            arrayOf(ButtonSpec(R.id.b1, R.drawable.effectc96, "major", 0, 2, -1, 3),
            ButtonSpec(R.id.b2, R.drawable.effectc96, "minor", 1, 0, -1, 5),
            ButtonSpec(R.id.b3, R.drawable.effectc96, "circle", 0, 4, 1, 6),
            ButtonSpec(R.id.b4, R.drawable.effectt96, "triangle", 3, 5, 1, 7),
            ButtonSpec(R.id.b5, R.drawable.effects96, "square", 4, 0, 2, 8),
            ButtonSpec(R.id.wr1, R.drawable.walkrun1_96, "speed1", 0, 7, 3, 0),
            ButtonSpec(R.id.wr2, R.drawable.walkrun2_96, "speed2", 6, 8, 4, 0),
            ButtonSpec(R.id.wr3, R.drawable.walkrun3_96, "speed3", 7, 0, 5, 0)
        )

        /**
         * Pairs a rising number with a button id, alternating between the triangle and circle
         * entries of the table.
         */
        val demo = arrayOf<DemoSpec>(
                DemoSpec(12, R.id.b4),
                DemoSpec(20, R.id.b3),
                DemoSpec(28, R.id.b4),
                DemoSpec(36, R.id.b3),
            DemoSpec(52, R.id.b4),
            DemoSpec(68, R.id.b3),
            DemoSpec(76, R.id.b4),
            DemoSpec(84, R.id.b3),

            DemoSpec(88, R.id.b4),
            DemoSpec(92, R.id.b3),
            DemoSpec(100, R.id.b4),
            DemoSpec(108, R.id.b3),
            DemoSpec(116, R.id.b4)

        )
    }

    init {
        // Requests sticky immersive full screen for the popup's own view, hiding the status and
        // navigation bars while it is shown.
        popupView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        if (show) {
            window = PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT)
            // Clears the popup state and resumes play once dismissed.
            window!!.setOnDismissListener {
                activity.popup = null
                activity.cursor?.endPopup()
                activity.displayForPlay(2)
            }
            // Focus and outside-touch dismissal are enabled only when the model needs no cursor;
            // otherwise a touch outside does not close the popup.
            window!!.setFocusable(!model.needCursor)
            window!!.setOutsideTouchable(!model.needCursor)
            window!!.update()
            window!!.enterTransition = Slide()

            val rootView = activity.findViewById<View>(android.R.id.content)
            // Centered over the activity's content root.
            window!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        }
        // Runs whether or not a window was shown.
        activity.cursor?.startPopup(this)
        for (spec in buttons) {
            val button = popupView.findViewById<ImageButton>(spec.id)
            button.setOnClickListener(this)
            spec.button = button
        }
        // A tap on the popup background also reaches onClickId, where no entry matches, so it just
        // repaints and dismisses.
        popupView.setOnClickListener(this)
        val buttonPainter = model.buttonPainter
        // Resets the painter's cursor to entry 0 before the first paint.
        buttonPainter.setCursor(0)
        buttonPainter.paint(activity)
    }
}
