/*
 * Holds the image and background choices for the five on-screen buttons of a RenderActivity and
 * applies them in paint. init and reset load the same default images. setCursor and setNeedCursor
 * choose which button, if any, paint draws with the highlighted background.
 */
package com.elrinia.trombone

import android.util.Log

class ButtonPainter {
	@JvmField
	var cursor = 0 // 1 - menu, 2 - players, 3 - effect, 4 - pause, 5 - info
	/**
	 * Selects the alternate background set for the effects button, in both its plain and its
	 * highlighted form.
	 */
	var grey = false
	var players: Int
	var effect: Int
	var speed: Int

	fun setCursor(cursor: Int) {
		Log.e("Painter", java.lang.String.format("set cursor %d", cursor))
		this.cursor = cursor
	}

	/**
	 * Starts false, and no code here clears it, so once setNeedCursor runs every later paint draws
	 * the highlight.
	 */
	var needCursor = false
	fun setNeedCursor() {
		needCursor = true
	}

	fun reset() {
		players = R.drawable.allinstr256
		speed = R.drawable.walkrun2_96
		effect = R.drawable.effectc96
		grey = false
	}

	/**
	 * Every button first gets its plain background, so the highlight from an earlier cursor value
	 * is cleared before the current one is drawn.
	 */
	fun paint(activity: RenderActivity) {
		activity.playersButton!!.setImageResource(players)
		activity.effectsButton!!.setImageResource(effect)
		activity.wrImage!!.setImageResource(speed)
		activity.menuButton!!.setBackgroundResource(R.drawable.rrw96)
		activity.playersButton!!.setBackgroundResource(R.drawable.rrw96)
		if (grey) {
			activity.effectsButton!!.setBackgroundResource(R.drawable.rrg96)
		} else {
			activity.effectsButton!!.setBackgroundResource(R.drawable.rrb96)
		}
		activity.pauseButton!!.setBackgroundResource(R.drawable.rrw96)
		activity.infoButton!!.setBackgroundResource(R.drawable.rrw96)
		// A cursor of 0, or any value outside 1 to 5, leaves all five buttons plain.
		if (!needCursor) return
		if (cursor == 1) activity.menuButton!!.setBackgroundResource(R.drawable.rrwo96)
		if (cursor == 2) activity.playersButton!!.setBackgroundResource(R.drawable.rrwo96)
		if (cursor == 3) if (grey) {
			activity.effectsButton!!.setBackgroundResource(R.drawable.rrgo96)
		} else {
			activity.effectsButton!!.setBackgroundResource(R.drawable.rrbo96)
		}
		if (cursor == 4) activity.pauseButton!!.setBackgroundResource(R.drawable.rrwo96)
		if (cursor == 5) activity.infoButton!!.setBackgroundResource(R.drawable.rrwo96)
	}

	init {
		players = R.drawable.allinstr256
		speed = R.drawable.walkrun2_96
		effect = R.drawable.effectc96
	}
}
