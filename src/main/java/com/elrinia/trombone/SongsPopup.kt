/*
 * Shows a small song picker over the play screen and pauses playback while it is open. Forward and
 * back cycle showScore through Score.songs, wrapping at both ends, repaint the name, composer and
 * line image, and load that song at once through newSong, leaving it user-paused. Play closes the
 * picker and resumes. As a Popupper it can also be driven by activity.cursor through onClickId,
 * which takes a view id directly. Every dismissal path runs the dismiss listener, which clears the
 * activity's popup flags and releases popupPause.
 */
package com.elrinia.trombone

import android.graphics.PorterDuff
import android.transition.Slide
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

class SongsPopup(val activity: RenderActivity, anchor: View) : View.OnClickListener,Popupper {

    val model = activity.model
    /**
     * Starts on the song that is currently loaded.
     */
    var showScore = model.score.songnum
    val window:PopupWindow
    val forwardButton:ImageButton
    val backButton:ImageButton
    val playButton:ImageButton
    val lineImage:ImageView
    val nameText:TextView
    val compText:TextView

    init {
        // Cleared again only by the dismiss listener.
        model.popupPause = true

        val inflater = activity.getLayoutInflater()
        val view = inflater.inflate(R.layout.song_popup, null)
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window = PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT)

        window.setOnDismissListener {
            activity.popup = null
            activity.atEndPopup = false
            // Leaving while the song is at its end marks it user-paused. The play branch sets
            // userPause to false and calls displayForPlay(1) after it calls dismiss.
            if (model.atEnd) model.userPause = true
            model.popupPause = false
            activity.displayForPlay(0)
        }

        // Not focusable, so keys stay with the activity and selection goes through the cursor and
        // onClickId.
        window.isFocusable = false
        window.isOutsideTouchable = false
        window.update()


        window.enterTransition = Slide()
        window.showAtLocation(anchor, Gravity.CENTER, 0, 0)

        forwardButton = view.findViewById(R.id.forward) as ImageButton
        backButton = view.findViewById(R.id.back) as ImageButton
        playButton = view.findViewById(R.id.play) as ImageButton
        lineImage = view.findViewById(R.id.line) as ImageView
        nameText = view.findViewById(R.id.name) as TextView
        compText = view.findViewById(R.id.comp) as TextView

        forwardButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        playButton.setOnClickListener(this)

        // The cursor is optional; the button painter's cursor is reset to 0 either way.
        activity.cursor?.startPopup(this)
        model.buttonPainter.cursor = 0
        model.buttonPainter.paint(activity)

        paint()
    }

    fun paint() {
        // showScore always stays in range because forward and back wrap it.
        val spec = Score.songs[showScore]
        lineImage.setImageResource(spec.line)
        nameText.text = spec.name
        compText.text = spec.composer

    }

    /**
     * The tint is a fixed constant minus flashAlpha. SRC_IN recolours only the opaque parts of
     * each arrow.
     */
    override fun flash(flashAlpha: Int) {
        val alpha = -15827 - flashAlpha
        forwardButton.setColorFilter(alpha, PorterDuff.Mode.SRC_IN)
        backButton.setColorFilter(alpha, PorterDuff.Mode.SRC_IN)
    }

    /**
     * The index is ignored, so the same drawable is always used.
     */
    override fun highlightButton(index: Int) {
        playButton.setBackgroundResource(R.drawable.rrwo96)
    }

    override fun getButtonSpec(index: Int): ButtonSpec {
        return ButtonSpec(-1,-1,-1,-1,-1)
    }

    override fun state():Int {
        return 1
    }

    override fun onClick(view: View) {
        onClickId(view.id)
    }

    override fun dismiss() {
        window.dismiss()
    }
    override fun onClickId(viewid: Int) {
        when (viewid) {
            R.id.forward -> {
                activity.atEndPopup = false
                // Example with 3 songs: 2 becomes 3, which wraps to 0.
                showScore += 1
                if (showScore >= Score.songs.size) showScore = 0
                paint()
                model.userPause = true
                newSong()
            }
            R.id.back -> {
                activity.atEndPopup = false
                // Example: 0 becomes -1, which wraps to size - 1.
                showScore -= 1
                if (showScore < 0) showScore = Score.songs.size - 1
                paint()
                model.userPause = true
                newSong()
            }
            R.id.play -> {
                window.dismiss()
                // A finished song restarts from the beginning.
                if (model.atEnd) model.music.setProgress(0)
                model.userPause = false
                activity.displayForPlay(1)
            }
        }
    }

    /**
     * Loads showScore at normal speed and repaints a reset button painter. Clearing atEnd stops
     * the play and dismiss paths from treating the new song as finished.
     */
    fun newSong() {
        val buttonPainter = model.buttonPainter

        model.changeScore(showScore)
        model.speedmult = 1f
        buttonPainter.reset()
        buttonPainter.paint(activity)
        model.atEnd = false
    }
}
