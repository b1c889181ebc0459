/*
 * Moves a selection cursor by directional input across the top-bar buttons, a popup's buttons, or
 * the score's players, and activates whatever is selected. The top-bar position lives in
 * currentTop and the popup position in currentPopup. A non-null pointPlayer means players are
 * being pointed at instead of buttons. The button painter's cursor value mirrors this: 0 while
 * pointing at a player, otherwise the selected top index plus 1. startPoint raises startPointing,
 * and the next move or select then fetches the first player to point at.
 */
package com.elrinia.trombone

import android.view.View
import android.widget.ImageButton

class Cursor(val model: GeoViewModel, val activity: RenderActivity) {

    companion object {
        /**
         * Neighbour fields are 1-based positions in this array; 0 means no neighbour in that
         * direction, and move turns them into indexes by subtracting 1.
         */
        val buttons = arrayOf(
                ButtonSpec(R.id.menu, 0, 2, 0, 4),
                ButtonSpec(R.id.players, 1, 3, 0, 4),
                ButtonSpec(R.id.effects, 2, 0, 0, 5),
                ButtonSpec(R.id.pause, 0, 5, 1, 0),
                ButtonSpec(R.id.info, 4, 0, 2, 0))
    }

    val TAG = "Cursor"

    init {
        model.getButtonPainter().cursor = 1
    }

    var currentTop: Int = 0
    var currentPopup: Int = 0

    var pointPlayer: Player? = null
    var pointing: Boolean = false
    var startPointing: Boolean = false

    /**
     * When the popup's state is 1 its first button is highlighted directly; otherwise a move with
     * no direction highlights popup button 0 through the normal path.
     */
    fun startPopup(popup: Popupper) {
        currentPopup = 0
        if (popup.state() == 1) {
            popup.highlightButton(0)
            pointPlayer = null
        }
        else {
            move(popup, false, false, false, false)
        }
    }

    fun endPopup() {

    }

    /**
     * A pointed player is toggled and the score's pointed fraction recomputed; otherwise the
     * selected top button is clicked through the activity, or the popup handles the selected
     * button's id.
     */
    fun select(popup: Popupper?) {
        if (startPointing) {
            val players = model.getScore()!!.players
            pointPlayer = players?.getFirstPoint()
            startPointing = false
        }
        if (pointPlayer != null) {
            pointPlayer!!.setPointed(!pointPlayer!!.isPointed())
            model.getScore()!!.updatePointedFraction()
        } else {
            if (popup == null) {
                val button: ImageButton = activity.findViewById(buttons[currentTop].id)
                activity.onClick(button)
            } else
                popup.onClickId(popup.getButtonSpec(currentPopup).id)
        }
    }

    fun startPoint() {
        startPointing = true
        pointing = true
        val players = model.getScore()!!.players
        pointPlayer = players?.getFirstPoint()
        activity.pointToPlayer(pointPlayer)

        model.getButtonPainter().cursor = 0
        model.getButtonPainter().paint(activity)
    }

    fun endPoint() {
        startPointing = false
        pointing = false

        val fingerImage = activity.fingerImage!!
        fingerImage.visibility = View.GONE
    }

    fun moveTo(top: Int) {
        pointPlayer = null
        val fingerImage = activity.fingerImage!!
        fingerImage.visibility = View.GONE
        currentTop = top
        model.getButtonPainter().cursor = currentTop + 1
        model.getButtonPainter().paint(activity)
    }

    fun move(popup: Popupper?, left: Boolean, right: Boolean, up: Boolean, down: Boolean) {
        var buttonSpec: ButtonSpec
        var index: Int

        if (startPointing) {
            val players = model.getScore()!!.players
            pointPlayer = players?.getFirstPoint()
            startPointing = false
        }

        if (popup == null) {
            if (pointPlayer == null) {
                buttonSpec = buttons[currentTop]
                index = currentTop
            } else {
                val players = model.getScore()!!.players
                val playerMoveTo = players!!.getNearPlayer(pointPlayer!!, left, right, up, down)

                // No player lies that way: left jumps to top button index 1, right to index 3, and
                // up or down just keeps the finger image visible.
                if (playerMoveTo == null) {
                    if (left) {
                        pointPlayer = null
                        val fingerImage = activity.fingerImage!!
                        fingerImage.visibility = View.GONE
                        currentTop = 1
                        model.getButtonPainter().cursor = currentTop + 1
                        model.getButtonPainter().paint(activity)
                    }
                    else if (right) {
                        pointPlayer = null
                        val fingerImage = activity.fingerImage!!
                        fingerImage.visibility = View.GONE
                        currentTop = 3
                        model.getButtonPainter().cursor = currentTop + 1
                        model.getButtonPainter().paint(activity)
                    }
                    else {
                        val fingerImage = activity.fingerImage!!
                        fingerImage.visibility = View.VISIBLE
                    }
                } else {
                    pointPlayer = playerMoveTo
                    activity.pointToPlayer(pointPlayer)
                }
                return
            }
        } else {
            buttonSpec = popup.getButtonSpec(currentPopup)
            index = currentPopup
        }

        if (left) {
            index = buttonSpec.left - 1
        } else if (right)
            index = buttonSpec.right - 1
        else if (up)
            index = buttonSpec.up - 1
        else if (down)
            index = buttonSpec.down - 1
        // A neighbour value of 0 stops here with nothing changed; with no direction given, index
        // stays at the current position and is highlighted again.
        if (index == -1) return

        if (popup == null) {
            // In pointing mode with no player chosen, a sideways move that has a button neighbour
            // instead jumps to the player on that side, e.g. right asks getSidePoint(true).
            if (pointing && pointPlayer == null && (left || right)) {
                val players = model.getScore()!!.players
                pointPlayer = players?.getSidePoint(right)
                activity.pointToPlayer(pointPlayer)
                model.getButtonPainter().cursor = 0
                model.getButtonPainter().paint(activity)
            } else {
                currentTop = index
                model.getButtonPainter().cursor = index + 1
                model.getButtonPainter().paint(activity)
            }
        } else
            if (index == -2)
                // Reached when a popup button's neighbour value is -1.
                popup.dismiss()
            else {
                currentPopup = index
                popup.highlightButton(currentPopup)
            }
    }
}
