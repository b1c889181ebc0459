package com.elrinia.trombone

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The game screen: the band drawn by a RenderView under the five top buttons, which open the
 * song, band and effect popups, pause the music and open the settings.
 */
class RenderActivity : AppCompatActivity(), View.OnClickListener {
    companion object {
        /**
         * Frames the screen of w by h pixels into the model. It touches no view, so it may run
         * off the main thread.
         */
        fun reframe(m: GeoViewModel, w: Int, h: Int) {
            m.maxtop = m.buttonAreaSize / m.density
            m.screenSquish = 1f - m.buttonAreaSize / h
            m.pictureFrames = PFrame(m.density, w.toFloat(), h.toFloat(), 0f)
        }
    }

    lateinit var model: GeoViewModel
    var popup: Popupper? = null
    var atEndPopup = false
    var cursor: Cursor? = null
    var fingerImage: ImageView? = null
    var menuButton: ImageButton? = null
    var playersButton: ImageButton? = null
    var effectsButton: ImageButton? = null
    var pauseButton: ImageButton? = null
    var infoButton: ImageButton? = null
    var wrImage: ImageView? = null
    private lateinit var renderView: RenderView
    private lateinit var seekBar: SeekBar
    private var frameTimer: Disposable? = null
    private var songEnded = false
    private var accel: Accel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = GeoViewModel.get(application)!!
        setContentView(R.layout.activity_render)
        menuButton = findViewById(R.id.menu)
        playersButton = findViewById(R.id.players)
        effectsButton = findViewById(R.id.effects)
        pauseButton = findViewById(R.id.pause)
        infoButton = findViewById(R.id.info)
        fingerImage = findViewById(R.id.finger)
        wrImage = findViewById(R.id.speed)
        for (b in arrayOf(menuButton, playersButton, effectsButton, pauseButton, infoButton))
            b!!.setOnClickListener(this)
        renderView = RenderView(this, model, 0)
        findViewById<ViewGroup>(R.id.render_root).addView(renderView, 0, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        renderView.setOnTouchListener { _, e -> onTouch(e) }
        seekBar = findViewById(R.id.seek)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) model.music.setProgress(progress.toFloat() / bar.max)
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        accel = Accel(this, Beats(), model.sounds)
        if (model.isTV()) {
            seekBar.visibility = View.GONE
            startCursor()
        }
        model.buttonPainter.paint(this)
    }

    override fun onResume() {
        super.onResume()
        hideBars()
        renderView.onResume()
        model.music.onResume()
        accel?.resume()
        frameTimer = Observable.interval(33, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onFrame() }
    }

    override fun onPause() {
        frameTimer?.dispose()
        frameTimer = null
        accel?.pause()
        model.music.onPause()
        renderView.onPause()
        super.onPause()
    }

    /**
     * Asks for a frame, moves the slider with the song, and opens the song chooser once when the
     * song reaches its end.
     */
    private fun onFrame() {
        renderView.requestRender()
        seekBar.progress = (model.music.getProgress() * seekBar.max).toInt()
        if (model.atEnd && !songEnded && popup == null) {
            atEndPopup = true
            popup = SongsPopup(this, menuButton!!)
        }
        songEnded = model.atEnd
    }

    /**
     * In point mode a tap on a player toggles it, as the cursor's select does.
     */
    private fun onTouch(e: MotionEvent): Boolean {
        if (!model.pointMode || e.action != MotionEvent.ACTION_UP) return model.pointMode
        val p = model.score.players?.getTouchPlayer(e.x, renderView.height - e.y) ?: return true
        p.setPointed(!p.isPointed())
        model.score.updatePointedFraction()
        return true
    }

    /**
     * Remote, D-pad and keyboard. The first direction or select key turns the cursor on. The song
     * chooser takes left, right and select as back, forward and play, and the remote's media keys
     * as the same; otherwise they pause and step the song.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val p = popup
        val songs = p?.state() == 1
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> if (songs) p!!.onClickId(R.id.play) else togglePause()
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> if (songs) p!!.onClickId(R.id.forward)
                else model.music.setProgress(model.music.measure + 1)
            KeyEvent.KEYCODE_MEDIA_REWIND -> if (songs) p!!.onClickId(R.id.back)
                else model.music.setProgress(model.music.measure - 1)
            else -> {
                val code = event.keyCode
                val up = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_J
                val down = code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_L
                val left = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_BUTTON_L2 ||
                        code == KeyEvent.KEYCODE_I
                val right = code == KeyEvent.KEYCODE_DPAD_RIGHT
                val select = code in arrayOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_SELECT,
                    KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_12)
                if (!(up || down || left || right || select)) return super.dispatchKeyEvent(event)
                val c = cursor
                if (c == null) {
                    startCursor()
                    model.buttonPainter.paint(this)
                } else if (songs && (left || right || select)) {
                    p!!.onClickId(if (left) R.id.back else if (right) R.id.forward else R.id.play)
                } else if (select) {
                    c.select(p)
                } else {
                    c.move(p, left, right, up, down)
                }
            }
        }
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.menu -> popup = SongsPopup(this, v)
            R.id.players -> popup = PlayersPopup(this, true, true)
            R.id.effects -> popup = EffectsPopup(this, true)
            R.id.pause -> togglePause()
            R.id.info -> startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * Play from the start when the song has ended, as the song chooser's play does.
     */
    private fun togglePause() {
        if (model.userPause && model.atEnd) model.music.setProgress(0)
        model.userPause = !model.userPause
    }

    /**
     * Back to the main display after a popup closes: the cursor goes to top button which.
     */
    fun displayForPlay(which: Int) {
        cursor?.moveTo(which)
        model.buttonPainter.paint(this)
        hideBars()
    }

    /**
     * Shows the finger at player p, whose point position is in GL coordinates from the bottom.
     */
    fun pointToPlayer(p: Player?) {
        val finger = fingerImage!!
        if (p == null) {
            finger.visibility = View.GONE
            return
        }
        val pf = model.pictureFrames!!
        finger.x = p.pointpos.x + pf.mainX - finger.width / 2f
        finger.y = renderView.height - (p.pointpos.y + pf.mainY)
        finger.visibility = View.VISIBLE
    }

    private fun startCursor() {
        model.needCursor = true
        model.buttonPainter.setNeedCursor()
        cursor = Cursor(model, this)
    }

    private fun hideBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
