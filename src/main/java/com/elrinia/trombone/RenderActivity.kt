package com.elrinia.trombone

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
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
    private var frameTimer: Disposable? = null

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
        if (model.isTV()) startCursor()
        model.buttonPainter.paint(this)
    }

    override fun onResume() {
        super.onResume()
        hideBars()
        renderView.onResume()
        model.music.onResume()
        frameTimer = Observable.interval(33, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onFrame() }
    }

    override fun onPause() {
        frameTimer?.dispose()
        frameTimer = null
        model.music.onPause()
        renderView.onPause()
        super.onPause()
    }

    /**
     * Asks for a frame, and opens the song chooser once when the song has reached its end.
     */
    private fun onFrame() {
        renderView.requestRender()
        if (model.atEnd && popup == null && !atEndPopup) {
            atEndPopup = true
            popup = SongsPopup(this, menuButton!!)
        }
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
