/*
 * Robolectric tests that drive RenderActivity as a user would: clicks, D-pad and media keys, taps,
 * seek bar changes and sensor events. Launcher.runFor lets time pass, so frames run and the music
 * advances. Each test starts from Program.startGame, then checks the model (song, players, pause,
 * measure, effects) and the drawables set on the buttons. The helpers send only ACTION_DOWN key
 * events, because dispatchKeyEvent passes every other action to super. They read drawable resource
 * ids from Robolectric shadows so results can be compared with R.drawable values.
 */
package com.elrinia.trombone

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.preference.PreferenceManager
import host.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @After
    fun finish() = host.Launcher.finishAll()

    /**
     * The first click finds the view in the activity; the View form finds it inside a popup's
     * view.
     */
    private fun RenderActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun RenderActivity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    /**
     * Resource ids that the drawables were created from, taken from their shadows.
     */
    private fun picture(v: ImageView) = shadowOf(v.drawable).createdFromResId
    private fun background(v: View) = shadowOf(v.background).createdFromResId

    @Test
    fun theBandPlaysInThePosesOfItsNotesAndTheChooserOpensOnceAtTheEnd() {
        val game = Program.startGame()
        val model = game.model
        assertTrue(Program.playPast(game, 0))
        val players = model.score.players!!.players
        val poses = HashSet<Int>()
        // Twenty samples taken 50 ms apart; seeing more than two display pitches shows the poses
        // follow the notes.
        repeat(20) {
            Launcher.runFor(50)
            for (p in players) poses.add(p.getDisplayPitch(System.currentTimeMillis()))
        }
        assertTrue("poses $poses", poses.size > 2)
        // Jumping to the last measure lets the song end. onFrame then opens the song chooser,
        // because atEnd has just turned true while no popup is open.
        model.music.setProgress(model.score.measures.size - 1)
        assertTrue(Program.runUntil { game.popup != null })
        assertTrue(model.atEnd && game.popup is SongsPopup && game.atEndPopup)
        (game.popup as SongsPopup).dismiss()
        Launcher.runFor(500)
        assertNull(game.popup)
        assertTrue(model.userPause)
    }

    @Test
    fun theSongChooserStepsWrapsAndPlaysTheShownSong() {
        val game = Program.startGame()
        val model = game.model
        game.click(R.id.menu)
        val songs = game.popup as SongsPopup
        // Opening the chooser pauses the music.
        assertFalse(model.playing())
        // While the chooser is open, REWIND acts as its back button, and from the first song it
        // wraps to the last.
        game.key(KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals(Score.songs.size - 1, model.score.songnum)
        // Two steps forward go from the last song to song 0 and then to song 1; the chooser shows
        // song 1's name, composer and line picture.
        songs.onClickId(R.id.forward)
        songs.onClickId(R.id.forward)
        assertEquals(1, model.score.songnum)
        assertEquals(Score.songs[1].name, songs.nameText.text.toString())
        assertEquals(Score.songs[1].composer, songs.compText.text.toString())
        assertEquals(Score.songs[1].line, picture(songs.lineImage))
        // Play closes the chooser, resumes from measure 0 and saves songnum 1.
        songs.onClickId(R.id.play)
        assertNull(game.popup)
        assertTrue(model.playing())
        assertEquals(0, model.music.measure)
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(game).getInt("songnum", 0))
        assertTrue(Program.playPast(game, 0))
    }

    @Test
    fun theBandChoicesReplaceThePlayersAndTheirSounds() {
        val game = Program.startGame()
        val model = game.model
        game.click(R.id.players)
        (game.popup as PlayersPopup).popupView.click(R.id.solo)
        assertEquals(1, model.score.players!!.count)
        assertTrue(model.score.players!!.highlight)
        assertEquals(R.drawable.highlight128, picture(game.playersButton!!))
        game.click(R.id.players)
        (game.popup as PlayersPopup).popupView.click(R.id.more)
        val long = game.popup as PlayersPopup
        assertFalse(long.shortlist)
        assertTrue(Program.playPast(game, 0))
        // The button picture changes at once, while the dog band is checked only after play passes
        // the next measure.
        long.popupView.click(R.id.b42)
        assertEquals(R.drawable.dog128, picture(game.playersButton!!))
        val from = model.music.measure
        assertTrue(Program.playPast(game, from + 1))
        assertEquals("dog", model.score.getPlayers(System.currentTimeMillis())!!.alt)
        assertTrue(model.score.parts.any { it.altinstr?.name == "dog" })
    }

    @Test
    fun pointModeShowsTheFingerAndTapsTogglePlayers() {
        val game = Program.startGame()
        val model = game.model
        game.click(R.id.players)
        (game.popup as PlayersPopup).popupView.click(R.id.more)
        (game.popup as PlayersPopup).popupView.click(R.id.b13)
        assertTrue(model.pointMode)
        assertEquals(View.VISIBLE, game.fingerImage!!.visibility)
        // Chooses a player with no pointMasters. The tap point reverses pointToPlayer's placement:
        // x adds mainX, and y counts down from the view's height. onTouch maps y back with
        // renderView.height - e.y.
        val p = model.score.players!!.players.first { it.pointMasters.isEmpty() }
        val pf = model.pictureFrames!!
        // The render view is child 0, because onCreate inserts it at index 0.
        val view = game.findViewById<View>(R.id.render_root).let { (it as android.view.ViewGroup).getChildAt(0) }
        val x = p.pointpos.x + pf.mainX
        val y = view.height - (p.pointpos.y + pf.mainY)
        fun tap() {
            val t = SystemClock.uptimeMillis()
            // DOWN only returns pointMode; the toggle happens on UP.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        }
        tap()
        assertTrue(p.isPointed())
        assertTrue(model.score.pointedFraction > 0f)
        // A second tap at the same point toggles the player back, and the pointed fraction returns
        // to 0.
        tap()
        assertFalse(p.isPointed())
        assertEquals(0f, model.score.pointedFraction)
    }

    @Test
    fun theEffectsSetTheKeyTheRhythmAndTheTempo() {
        val game = Program.startGame()
        val model = game.model
        // Each entry holds a button in the effects popup, a check on the model and the effects or
        // speed image, and a label. The order tests each setting both ways and ends on major,
        // circle and walk.
        val checks = listOf(
            Triple(R.id.b2, { model.score.minorize && background(game.effectsButton!!) == R.drawable.rrg96 }, "minor"),
            Triple(R.id.b1, { !model.score.minorize && background(game.effectsButton!!) == R.drawable.rrb96 }, "major"),
            Triple(R.id.b4, { model.score.warptype == 1 && picture(game.effectsButton!!) == R.drawable.effectt96 }, "triangle"),
            Triple(R.id.b5, { model.score.warptype == 2 && picture(game.effectsButton!!) == R.drawable.effects96 }, "square"),
            Triple(R.id.b3, { model.score.warptype == 0 && picture(game.effectsButton!!) == R.drawable.effectc96 }, "circle"),
            Triple(R.id.wr1, { model.speedmult == 1.5f && picture(game.wrImage!!) == R.drawable.walkrun1_96 }, "slow"),
            Triple(R.id.wr3, { model.speedmult == 0.66f && picture(game.wrImage!!) == R.drawable.walkrun3_96 }, "fast"),
            Triple(R.id.wr2, { model.speedmult == 1f && picture(game.wrImage!!) == R.drawable.walkrun2_96 }, "walk"))
        for ((id, holds, what) in checks) {
            game.click(R.id.effects)
            (game.popup as EffectsPopup).popupView.click(id)
            // Every choice closes the popup.
            assertNull(what, game.popup)
            assertTrue(what, holds())
        }
    }

    @Test
    fun theSliderAndTheRemoteSeekThroughTheSong() {
        val game = Program.startGame()
        val model = game.model
        val seek = game.findViewById<SeekBar>(R.id.seek)
        // Calls the listener directly with fromUser true, so progress max/2 sets the music to half
        // of the song, which is measure size/2.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, seek.max / 2, true)
        assertEquals(model.score.measures.size / 2, model.music.measure)
        // 100 ms covers several 33 ms frames, and each frame sets the slider from the music's
        // progress.
        Launcher.runFor(100)
        assertEquals((model.music.getProgress() * seek.max).toInt(), seek.progress)
        // With no popup open, FAST_FORWARD moves one measure ahead and each REWIND one measure
        // back.
        game.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals(model.score.measures.size / 2 + 1, model.music.measure)
        game.key(KeyEvent.KEYCODE_MEDIA_REWIND)
        game.key(KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals(model.score.measures.size / 2 - 1, model.music.measure)
    }

    @Test
    fun theKeysMoveTheHighlightAndPressTheButtons() {
        val game = Program.startGame()
        val model = game.model
        // Off TV no cursor exists at first. The first direction key only creates it, which
        // highlights the menu button.
        assertNull(game.cursor)
        game.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(model.needCursor)
        assertEquals(R.drawable.rrwo96, background(game.menuButton!!))
        // Select presses the highlighted menu button. With the chooser open, right steps to song 1
        // and select plays it.
        game.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(game.popup is SongsPopup)
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(1, model.score.songnum)
        game.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertNull(game.popup)
        assertTrue(model.playing())
        // Play leaves the highlight on the players button.
        assertEquals(R.drawable.rrwo96, background(game.playersButton!!))
        // Select opens the short players list. Two downs and Enter open another PlayersPopup, two
        // rights and select turn on point mode, and the next select points the first player.
        game.key(KeyEvent.KEYCODE_DPAD_CENTER)
        val short = game.popup as PlayersPopup
        game.key(KeyEvent.KEYCODE_DPAD_DOWN)
        game.key(KeyEvent.KEYCODE_DPAD_DOWN)
        game.key(KeyEvent.KEYCODE_ENTER)
        assertTrue(game.popup is PlayersPopup && game.popup !== short)
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        game.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(model.pointMode)
        val first = model.score.players!!.getFirstPoint()
        game.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(first.isPointed())
    }

    @Test
    fun onTvTheCursorIsOnFromTheStart() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // The mode is set before the activity starts, so onCreate sees a TV: it hides the seek bar
        // and starts the cursor.
        shadowOf(context.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val game = Program.startGame()
        assertNotNull(game.cursor)
        assertEquals(R.drawable.rrwo96, background(game.menuButton!!))
        assertEquals(View.GONE, game.findViewById<View>(R.id.seek).visibility)
    }

    @Test
    fun infoOpensTheSettingsAndBackLeavesWithoutTheSplash() {
        val splash = Program.startSplash()
        // follow returns the RenderActivity that the splash started; the splash is already
        // destroyed.
        val game = Program.follow(splash) as RenderActivity
        assertTrue(splash.isDestroyed)
        game.click(R.id.info)
        // Robolectric records the started intent, which names SettingsActivity.
        assertEquals(SettingsActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        // With the splash gone, back finishes the game screen.
        game.onBackPressedDispatcher.onBackPressed()
        assertTrue(game.isFinishing)
    }

    @Test
    fun aSwingPlaysTheClickWhileTheGameIsResumed() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensor is added before the game starts, so it exists when Accel is created in
        // onCreate.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val game = Program.startGame()
        val event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(floatArrayOf(0f, 0f, 9.8f)).setTimestamp(5_000_000_000L).build()
        // After this event the sound pool must have played R.raw.wclick.
        shadowOf(sensors).sendSensorEventToListeners(event)
        val pool = shadowOf(game.model.sounds.soundpool)
        assertTrue(pool.wasResourcePlayed(R.raw.wclick))
        // Finishing runs onPause, which calls accel.pause; the test then expects no sensor
        // listeners left.
        Launcher.finishAll()
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }
}
