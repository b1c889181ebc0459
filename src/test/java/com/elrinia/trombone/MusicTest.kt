/*
 * Robolectric test that the game's music measure counter advances while playing, stays fixed once
 * the pause button is clicked, and advances again after the media play/pause key. All timing is
 * real, through Launcher.runFor and Program.playPast.
 */
package com.elrinia.trombone

import android.view.KeyEvent
import android.view.View
import host.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    @After
    fun finish() = host.Launcher.finishAll()

    @Test
    fun theMeasureAdvancesWhilePlayingAndStandsStillWhilePaused() {
        val game = Program.startGame()
        assertTrue(Program.playPast(game, 0))
        game.findViewById<View>(R.id.pause).performClick()
        Launcher.runFor(1500)
        // The counter is read 1.5 s after the click and must not change over the next 2 s.
        val held = game.model.music.measure
        Launcher.runFor(2000)
        assertEquals(held, game.model.music.measure)
        // The remote's play/pause key resumes as the button does.
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(Program.playPast(game, held))
    }
}
