/*
 * Robolectric tests that start the model with Program.startModel and check that its data holds
 * together. One test loads every song and checks its measures, parts and players, and that drum
 * songs get the octopus drummer. Another builds players for each band choice, and a third checks
 * an animation spec, a palette and the drawing grid's cell size. assertPlayersResolve is the
 * shared check: it fetches every part's draw data and expects nothing logged under
 * CharAnimation.TAG.
 */
package com.elrinia.trombone

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GameDataTest {
    @After
    fun finish() = host.Launcher.finishAll()

    /**
     * Fails if the band is empty or any player has no parts. getPartDrawData is called on every
     * part so that a missing one throws, and any spec error logged by CharAnimation fails the last
     * assertion.
     */
    private fun assertPlayersResolve(model: GeoViewModel, what: String) {
        val players = model.score.players!!.players
        assertTrue("$what has players", players.isNotEmpty())
        for (p in players) {
            assertTrue("$what ${p.cname} has parts", p.ani.getPartCount() > 0)
            for (i in 0 until p.ani.getPartCount()) p.ani.getPartDrawData(i)
        }
        assertEquals("$what spec errors", listOf<ShadowLog.LogItem>(), ShadowLog.getLogsForTag(CharAnimation.TAG))
    }

    @Test
    fun theSavedSongLoadsAtStartAndEverySongLoadsWithItsPlayers() {
        // commit writes synchronously, so the saved song 3 is in place before the model reads
        // songnum.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("songnum", 3).commit()
        val model = Program.startModel()
        assertEquals(3, model.score.songnum)
        var drumSongs = 0
        // changeScore loads each song in turn, along with its players.
        for (n in Score.songs.indices) {
            model.changeScore(n)
            val score = model.score
            assertTrue("song $n measures", score.measures.size > 0)
            assertTrue("song $n parts", score.parts.size > 0)
            assertPlayersResolve(model, "song $n")
            // A song with a drum kit (a cym part) gets the octopus drummer.
            val octopus = score.players!!.players.any { it.char.base.startsWith("octopus") }
            // Both directions must hold: a cym part means an octopus player, and an octopus player
            // means a cym part.
            assertEquals("song $n drums", score.getPart("cym") != null, octopus)
            if (octopus) {
                drumSongs++
                // The last measure has a left snare and no right one.
                val last = score.measures.last().parts.map { it.part.name }
                assertTrue("song $n last measure", "snarel" in last && "snarer" !in last)
            }
        }
        assertTrue(drumSongs > 0)
    }

    @Test
    fun theDrawingRulesDeclareThePartnersArmGrowThePaletteAndKeepTheGridsBlockSize() {
        val model = Program.startModel()
        // In the fifth specs column the object's E part takes the second character's arm.
        val params = AniParams(model, "x-1", "y-2").apply { setOppLegs() }
        assertTrue(params.apply("#declareALobj"), params.apply("#declareALobj").contains("E: arm-2 A faxle"))
        val dd = model.getDrawData("cat")
        // Seventy calls return 8 through 77 in order, one new entry per call.
        assertEquals((8..77).toList(), (1..70).map { dd.addToPalette(0) })
        val grid = model.mainScene!!.drawGrid!!
        // The width of cell (0,0) must match screenPickSize to within 0.01.
        assertEquals(model.screenPickSize, grid.getUR(0, 0).x - grid.getLL(0, 0).x, 0.01f)
    }

    @Test
    fun everyBandChoiceBuildsPlayersThatResolve() {
        val model = Program.startModel()
        val full = model.score.players!!.players.size
        // Passing "" with count 1 must build a band smaller than the full one.
        model.score.changePlayers("", 1)
        assertPlayersResolve(model, "reduced band")
        assertTrue(model.score.players!!.players.size < full)
        // Every alternative must be recorded as the players' alt and must still resolve.
        for (alt in arrayOf("flute", "tuba", "oboe", "horn", "trombone", "trumpet", "clarinet", "sax", "dog", "car")) {
            model.score.changePlayers(alt, 0)
            assertEquals(alt, model.score.players!!.alt)
            assertPlayersResolve(model, alt)
        }
    }
}
