/*
 * Shows a splash screen with a rotating hint, a short sound and a frame animation while the shared
 * GeoViewModel is built on a background thread, then opens RenderActivity. onResume and
 * onWindowFocusChanged each set a flag, and whichever comes second calls afterDisplay, which
 * schedules startAni and starts the model build. The animation path ends in anilast and the build
 * ends in a main-thread post; each checks the other's flag, so done runs once both have finished.
 */
package com.elrinia.trombone

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import java.util.concurrent.Executors

open class MainActivity : AppCompatActivity()
{
    companion object {
        private const val TAG = "MainActivity"

        /**
         * Parallel to hintp with 19 entries each; -1 marks a slot to skip, and callers index
         * modulo the size so the stored counter can grow without bound.
         */
        val hints = arrayOf(R.string.hint0,R.string.hint1,R.string.hint2,R.string.hint0b,R.string.hint0c,-1,
                            R.string.hint2a,R.string.hint0,R.string.hint2b,R.string.hint2c, R.string.hint2d, -1,
                            R.string.hint3,R.string.hint0,R.string.hint3a,R.string.hint3b,R.string.hint3c,R.string.hint3d,R.string.hint3e
        )
        val hintp = arrayOf(R.drawable.menug96, R.drawable.notes256, R.drawable.allinstr256, R.drawable.playpauseg96,R.drawable.slider,-1,
                            R.drawable.allinstr256, R.drawable.menug96, R.drawable.highlight128, R.drawable.ofinger96, R.drawable.dog128,-1,
                            R.drawable.effect96, R.drawable.menug96, R.drawable.walkrun3_96, R.drawable.effectt96, R.drawable.effects96, R.drawable.effectc96, R.drawable.cloud96
        )
        /**
         * On TV the slider and play/pause pictures become remote-control pictures; other values,
         * including -1, pass through unchanged.
         */
        fun getHintp(ind : Int, isTV: Boolean) : Int {
            val  pic = hintp[ind % hints.size]
            return if (isTV) when(pic) {
                R.drawable.slider -> R.drawable.remff
                R.drawable.playpauseg96 -> R.drawable.rempp
                else -> pic
            } else pic
        }
        /**
         * The text is chosen by the picture at the same index, so on TV the two gesture hints get
         * their remote-control wording.
         */
        fun getHints(ind : Int, isTV: Boolean) : Int {
            val pic = hintp[ind % hints.size]
            val txt = hints[ind % hints.size]
            return if (isTV) when(pic) {
                R.drawable.slider -> R.string.hint0ctv
                R.drawable.playpauseg96 -> R.string.hint0btv
                else -> txt
            } else txt
        }
    }
    var starttime : Long = 0
    internal var model : GeoViewModel? = null

    /**
     * firstResume and firstFocus together gate afterDisplay, the Started flags keep its work from
     * repeating, and the Done flags track the two paths that must both finish.
     */
    var firstResume = false
    var firstFocus = false
    var initStarted = false
    var aniStarted = false
    var initDone = false
    var aniDone = false
    val fast = false    // set this to true to start the app immediately
    var finished = false
    var girImage : ImageView? = null
    var isTV = false

    /**
     * Milliseconds after onCreate before the hint and animation may start.
     */
    val minSplashTime = 1000

    var media : MediaPlayer? = null

    /**
     * Frames for postAni, each shown for the matching posdelay value: 11 frames totalling 3250 ms.
     */
    val posres = arrayOf(R.drawable.gir3,R.drawable.gir4, R.drawable.gir3, R.drawable.gir6, R.drawable.gir3,
            R.drawable.gir1, R.drawable.gir5, R.drawable.gir4, R.drawable.gir3, R.drawable.gir2, R.drawable.gir1)
    val posdelay = arrayOf(500L,375,125,250,500,250,250,250,250,250,250)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // TV mode forces the dark theme and makes the hint helpers choose remote-control variants.
        if ((getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            isTV = true
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep on
        this.starttime = System.currentTimeMillis()
        Log.e("Main", "OnCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Stays hidden until startAni makes it visible.
        findViewById<View>(R.id.top).visibility = View.INVISIBLE
    }

    override fun onPause() {
        Log.e("Main", String.format("Pause %d", hashCode()))
        super.onPause()
    }

    fun initModel()
    {
        // If the model already exists, setup is skipped and a later instance reuses it.
        if (GeoViewModel.created()) return
        val m = GeoViewModel[application]!!
        // Sizes are dp scaled by density: at density 2, buttonAreaSize is 152 px, screenPickSize
        // 288 px and backgGridSize 57.6 px.
        val dens = application.resources.displayMetrics.density
        m.density = dens
        m.buttonAreaSize = 76 * dens
        m.screenPickSize = 144 * dens
        m.drawerPickSize = 128 * dens
        m.backgGridSize = m.screenPickSize/5
        m.drawerFront = 14 * dens
        m.drawerSide = 7 * dens
        // This reads the decor view's size, so it runs only from afterDisplay, after both resume
        // and focus.
        val w = window.decorView.width
        val h = window.decorView.height
        RenderActivity.reframe(m, w, h)
        Scene.createScenes(m)
        }

    fun startAni()
    { findViewById<View>(R.id.top).visibility = View.VISIBLE
        // The hint, sound and animation run once per activity instance, however often
        // afterDisplay runs.
        if (aniStarted) return
        aniStarted = true

        // get and update hint number
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        var hint = sharedPref.getInt("hint", 0)
        // Skips -1 slots: a stored 24 wraps to slot 5, so hint 25 is shown and 26 is saved for
        // next time.
        while (getHints(hint, isTV) == -1) hint++ // find next usable
        val editor = sharedPref.edit()
        editor.putInt("hint",hint+1)
        editor.commit()
        findViewById<TextView>(R.id.hint).setText(getHints(hint , isTV))

        // anilast is reached either through ani1's sound and ani2, or by the 6000 ms post below,
        // whichever comes first.
        Handler(Looper.getMainLooper()).postDelayed({ ani1()},500)
        val icon = findViewById<ImageView>(R.id.icon)
        girImage = findViewById<ImageView>(R.id.gir)
        girImage!!.setImageResource(R.drawable.gir3)
        val pic = getHintp(hint, isTV)
        if (pic != -1) icon.setImageResource(pic)
        Handler(Looper.getMainLooper()).postDelayed({ anilast()},6000)
    }

    fun ani1()
    {
        if (!fast)
        {
            // When the sound completes, the player is released and ani2 waits another 1500 ms
            // before calling anilast.
            media = MediaPlayer.create(this, R.raw.splash)
            media!!.setVolume(1f, 1f)
            media!!.setOnPreparedListener { media!!.start() }
            media!!.setOnCompletionListener {
                media!!.release()
                ani2()
            }
            postAni(0)
        }
    }

    fun postAni(ind: Int)
    {
        // Each frame posts the next one after its own delay until the array runs out.
        if (ind >= posres.size) return
        girImage!!.setImageResource(posres[ind])
        Handler(Looper.getMainLooper()).postDelayed({ postAni(ind+1)}, posdelay[ind])
    }

    fun ani2()
    {
        Handler(Looper.getMainLooper()).postDelayed({ anilast()},1500)
    }

    fun anilast()
    {
        // Can run twice, from the timeout and after the sound; done's finished guard stops a
        // second start of RenderActivity.
        aniDone = true
        if (initDone) done()
    }

    fun done()
    {
        if (finished) return
        Log.e("Main", "Go to render")
        finished = true
        startActivity(Intent(this, RenderActivity::class.java))
        overridePendingTransition(0,R.anim.render_out)
    }

    fun afterDisplay()
    {
        // Example: reached 400 ms after onCreate, startAni is posted to run 1000 + 10 - 400 = 610
        // ms later.
        val elapsed = System.currentTimeMillis() - starttime
        if (elapsed > minSplashTime) { Log.e("Main", "Ani now"); startAni() }
        else // wait till splash time
            Handler(Looper.getMainLooper()).postDelayed({ startAni()
            Log.e("Main", "Ani after pause "+ (minSplashTime - elapsed))}
                        ,minSplashTime + 10 - elapsed)

        // afterDisplay runs again on later resumes or focus gains; this guard starts the build
        // only once.
        if (initStarted) return
        initStarted = true
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute(Runnable {
            initModel()
            // The flags are set on the main thread, the same thread that runs anilast, so the
            // checks of initDone and aniDone do not race.
            handler.post {
                initDone = true
                if (fast || aniDone)
                    done()
            }
        })
        executor.shutdown()
    }

    override fun onResume() {
        super.onResume()
        Log.e("Main", String.format("Resume %d", hashCode()))

        // The system bars are hidden again on every resume and the content draws edge to edge.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Create a controller to handle system bar insets
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)

        // Hide the system bars
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.navigationBars())

        // Automatically show system bars again when swiping from the edges
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        firstResume = true
        if (firstFocus) afterDisplay()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.e(TAG, "Focus " + hasFocus)
        if (hasFocus) {
            firstFocus = true
            if (firstResume) afterDisplay()
        }
    }

    override fun onDestroy() {
        Log.d("Main", String.format("Destroy %d", hashCode()))
        media?.release()
        super.onDestroy()
    }
}
