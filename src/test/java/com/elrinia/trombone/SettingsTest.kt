/*
 * Robolectric tests of SettingsActivity, opened either from the game screen's info button or
 * started directly on the model the splash builds. A test may first put a chooser row at the top
 * of the model's settings. Helpers scroll the RecyclerView to a row and render it as a string,
 * send key presses, and set the recorded installer so that app rows pick a store page.
 */
package com.elrinia.trombone

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.elrinia.trombone.SettingsEntry.SType
import host.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The eight credit rows, in the order that ends the settings list, each without a picture or
     * install button.
     */
    private val credits = listOf(R.string.sousa, R.string.ne, R.string.lo, R.string.et, R.string.wto,
        R.string.psample, R.string.isample, R.string.vsample)

    /** SettingsActivity from the game screen's info button; before drops the model a setup. */
    private fun fromGame(before: (GeoViewModel) -> Unit = {}): SettingsActivity {
        val game = Program.startGame()
        before(game.model)
        game.findViewById<View>(R.id.info).performClick()
        // Launcher.next pauses and stops the game screen and returns the SettingsActivity that the
        // info click started.
        return Launcher.next(game) as SettingsActivity
    }

    /** SettingsActivity started as the game screen starts it, on the model the splash makes. */
    private fun start(before: (GeoViewModel) -> Unit = {}): SettingsActivity {
        // Waits for the splash's init, so the model has its settings before the activity reads
        // them; no game screen is started.
        before(Program.startModel())
        return Launcher.start(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java))
    }

    /** A chooser row for the stored setting "tophint", listed first as a settingsbase entry is. */
    private fun chooser(m: GeoViewModel, type: SType) = SettingsEntry(R.string.showhints, type, "tophint", 1,
        arrayOf(SettingsString(0, R.string.hint1, R.drawable.notes256), SettingsString(1, R.string.hint2, -1),
            SettingsString(2, R.string.hint3, R.drawable.effect96))).also {
        // Position 0 puts the chooser before the apps section, and the lookup entry lets the model
        // find it by its id.
        m.settings.settings.add(0, it)
        m.settings.lookup[it.id] = it
    }

    /** The splash sets night mode for the process on TV; a new process starts without it. */
    @After
    fun endProcess() {
        Launcher.finishAll()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * Makes the UI mode a television, which switches the hint texts and puts the cursor on row 0
     * at start.
     */
    private fun tv() = shadowOf(app.getSystemService(UiModeManager::class.java))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun SettingsActivity.row(i: Int): View {
        // Scrolling and then idling lays row i out; without a laid-out view holder the !! throws.
        settingsView!!.scrollToPosition(i)
        idle()
        return settingsView!!.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Rows as shown: "#title" for a section, else "text picture install". */
    private fun SettingsActivity.shown(rows: IntRange) = rows.map { i ->
        val v = row(i)
        val t = v.findViewById<TextView>(R.id.title)
        val p = v.findViewById<ImageView>(R.id.iimage)
        // A separator has an empty title and shows as just "#", which is what the nulls in the
        // hint list expect.
        if (t.visibility == View.VISIBLE) "#${t.text}" else
            "${v.findViewById<TextView>(R.id.idesc).text} ${if (p.visibility == View.VISIBLE)
                shadowOf(p.drawable).createdFromResId else 0} ${v.findViewById<View>(R.id.install).visibility == View.VISIBLE}"
    }

    /**
     * The defaults give "text 0 false", the form of a row without a picture or install button.
     */
    private fun r(text: Int, pic: Int = 0, install: Boolean = false) = "${app.getString(text)} $pic $install"

    /**
     * A row counts as highlighted when its background is a ColorDrawable in the colour
     * fbackground.
     */
    private fun View.lit() = (background as ColorDrawable).color == context.getColor(R.color.fbackground)

    private fun SettingsActivity.key(vararg codes: Int) = codes.forEach {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    private fun installer(name: String?) = shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, name)

    private fun SettingsActivity.opened(click: View): Intent? {
        click.performClick()
        // The shadow hands out each started intent once, so null means the click started nothing.
        return shadowOf(this).nextStartedActivity
    }

    private fun assertStore(uri: String, pkg: String?, intent: Intent?) {
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals(uri, intent.dataString)
        assertEquals(pkg, intent.`package`)
    }

    private val play = "https://play.google.com/store/apps/details?id=com.elrinia."

    @Test
    fun theInfoButtonOpensTheAppsHintsAndCreditsAndBackOrDoneCloseIt() {
        val s = fromGame()
        val hints = listOf(R.string.hint1 to R.drawable.notes256, R.string.hint2 to R.drawable.allinstr256,
            R.string.hint0b to R.drawable.playpauseg96, R.string.hint0c to R.drawable.slider, null,
            R.string.hint2a to R.drawable.allinstr256, R.string.hint2b to R.drawable.highlight128,
            R.string.hint2c to R.drawable.ofinger96, R.string.hint2d to R.drawable.dog128, null,
            R.string.hint3 to R.drawable.effect96, R.string.hint3a to R.drawable.walkrun3_96,
            R.string.hint3b to R.drawable.effectt96, R.string.hint3c to R.drawable.effects96,
            R.string.hint3d to R.drawable.effectc96, R.string.hint3e to R.drawable.cloud96)
        // The 16 hint rows (two of them separators), three section rows, one app row and eight
        // credits make 28 rows in all.
        val expected = listOf("#" + app.getString(R.string.apps), r(R.string.rgsh, R.drawable.rgsh, true),
            "#" + app.getString(R.string.showhints)) + hints.map { if (it == null) "#" else r(it.first, it.second) } +
            ("#" + app.getString(R.string.credits)) + credits.map { r(it) }
        assertEquals(expected.size, s.settingsAdapter!!.itemCount)
        assertEquals(expected, s.shown(expected.indices))
        s.findViewById<View>(R.id.back).performClick()
        assertTrue(s.isFinishing)
        val again = Launcher.start(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java))
        again.findViewById<View>(R.id.done).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun onTvTheHintsShowTheRemoteVariants() {
        tv()
        val s = start()
        // Rows 0 to 4 are the apps section, the one app row, the hints section, hint1 and hint2,
        // so rows 5 and 6 are the two remote hints.
        assertEquals(listOf(r(R.string.hint0btv, R.drawable.rempp), r(R.string.hint0ctv, R.drawable.remff)), s.shown(5..6))
    }

    @Test
    fun anAppRowOpensTheOtherAppsStorePage() {
        val s = fromGame()
        installer("com.android.vending")
        // Row 1 is the app row; with a Play Store installer it gives a view intent for its Play
        // page, pinned to the Play Store package.
        assertStore(play + "giraffe", "com.android.vending", s.opened(s.row(1)))
    }

    @Test
    fun theInstallerPicksTheStoreAndTheGpsOnlyAppRowLinksToItsOwnPage() {
        // With GPS the list gets a second app row, at position 2.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        val s = start()
        assertEquals(listOf(r(R.string.ws, R.drawable.ws, true)), s.shown(2..2))
        installer("com.google.android.packageinstaller")
        // An install through the package installer still sends the install button to the Play page
        // in the Play Store app.
        assertStore(play + "geoview", "com.android.vending", s.opened(s.row(2).findViewById(R.id.install)))
        installer("com.amazon.venezia")
        // An Amazon Appstore install sends the user to an amzn link with no package set.
        assertStore("amzn://apps/android?asin=B0BD677HFN", null, s.opened(s.row(1).findViewById(R.id.install)))
        // Under the Amazon installer, clicking the GPS app row itself opens nothing.
        assertNull(s.opened(s.row(2)))
        installer(null)
        // With no installer, or one not recognised, the app row opens nothing.
        assertNull(s.opened(s.row(1)))
        installer("com.example.store")
        assertNull(s.opened(s.row(1)))
    }

    @Test
    fun aRadioChoiceIsShownStoredAndReadBackByTheNextStart() {
        // Stored value 1 marks the first choice, so the popup opens with that choice checked.
        val s = fromGame { chooser(it, SType.RADIO) }
        s.row(0).performClick()
        val p = s.settingsPopup!!
        val view = p.window.contentView
        assertEquals(app.getString(R.string.showhints), view.findViewById<TextView>(R.id.title).text)
        assertEquals(listOf(R.string.hint1, R.string.hint2, R.string.hint3).map { app.getString(it) },
            p.lines.filter { it.visibility == View.VISIBLE }.map { it.findViewById<TextView>(R.id.text).text.toString() })
        assertEquals(listOf(true, false, false), p.buttons.map { it.isChecked })
        // Choice n stores 1 shl n, so picking the second choice stores 2 and closes the popup.
        p.buttons[1].performClick()
        assertFalse(p.window.isShowing)
        assertNull(s.popupWindow)
        assertEquals(app.getString(R.string.hint2), s.row(0).findViewById<TextView>(R.id.desc).text)
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("tophint", 0))
        assertEquals(2, Program.startModel().settings.getValue("tophint"))
    }

    @Test
    fun checksToggleAndStayOpenOkAndOutsideCloseAndCreditRowsOpenNothing() {
        val s = start { chooser(it, SType.PICK) }
        s.row(0).performClick()
        val p = s.settingsPopup!!
        val view = p.window.contentView
        p.buttons[2].performClick()
        p.lines[0].performClick()
        view.findViewById<View>(R.id.inner).performClick()
        assertTrue(p.window.isShowing)
        assertEquals(listOf(false, false, true), p.buttons.map { it.isChecked })
        // The value started at 1 (first choice). Checking choice 2 made 5 and unchecking choice 0
        // made 4, which is stored at once while the popup stays open.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("tophint", 0))
        // Checking choice 1 makes 6: the row lists both names, and with more than one choice its
        // picture is hidden.
        p.lines[1].performClick()
        val row = s.row(0)
        assertEquals(app.getString(R.string.hint2) + ", " + app.getString(R.string.hint3),
            row.findViewById<TextView>(R.id.desc).text)
        assertEquals(View.GONE, row.findViewById<View>(R.id.image).visibility)
        view.findViewById<View>(R.id.ok).performClick()
        assertFalse(p.window.isShowing)
        s.row(0).performClick()
        // Clicking the content outside the inner panel closes the popup, which the inner click
        // above did not.
        s.settingsPopup!!.window.contentView.performClick()
        assertNull(s.popupWindow)
        // The last row is a credit, which opens no popup.
        s.row(s.settingsAdapter!!.itemCount - 1).performClick()
        assertNull(s.popupWindow)
    }

    @Test
    fun aSwitchRowShowsItsSwitchAfterScrollingRowsWithoutOne() {
        val s = start { chooser(it, SType.SWITCH) }
        val last = s.settingsAdapter!!.itemCount - 1
        // Scrolling to the end and back to the middle makes row 0 rebind a view recycled from rows
        // without a switch; its switch must still show.
        s.row(last)
        s.row(last / 2)
        assertEquals(View.VISIBLE, s.row(0).findViewById<View>(R.id.sw).visibility)
    }

    @Test
    fun theWarningPopupShowsItsTextTakesTheKeysAndOkOrOutsideCloseIt() {
        val s = fromGame()
        val w = WarningPopup(s, R.string.hint1)
        assertEquals(app.getString(R.string.hint1), w.textView.text)
        // While the warning shows, keys go to it: the list cursor stays unset, and center closes
        // only the popup.
        s.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(RecyclerView.NO_POSITION, s.settingsAdapter!!.cursor)
        s.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(w.window.isShowing)
        assertFalse(s.isFinishing)
        WarningPopup(s, R.string.hint1).window.contentView.findViewById<View>(R.id.ok).performClick()
        assertNull(s.popupWindow)
        WarningPopup(s, R.string.hint1).window.contentView.performClick()
        assertNull(s.popupWindow)
        // With no popup, the first down skips the apps section at row 0 and lands on row 1.
        s.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, s.settingsAdapter!!.cursor)
    }

    @Test
    fun theRemoteMovesTheHighlightPastSectionsSelectsAndClosesPopupThenScreen() {
        tv()
        val s = fromGame { chooser(it, SType.RADIO) }
        // On TV the cursor starts on row 0 and is drawn.
        assertTrue(s.row(0).lit())
        s.key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        // From row 0, each down skips a section: over row 1 (apps) to 2, then over row 3 (hints)
        // to 4.
        assertEquals(4, s.settingsAdapter!!.cursor)
        s.key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(s.row(2).lit())
        assertFalse(s.row(4).lit())
        // Up to row 0 and center open the chooser, with its checked first line highlighted.
        s.key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        val p = s.settingsPopup!!
        assertTrue(p.lines[0].lit())
        s.key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(p.window.isShowing)
        assertEquals(2, s.model.settings.getValue("tophint"))
        // Center reopens the popup and left closes it; only the next left closes the screen.
        s.key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT)
        assertNull(s.popupWindow)
        assertFalse(s.isFinishing)
        s.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(s.isFinishing)
    }

    @Test
    fun keysWithoutTheCursorStartNowhereAndBackClosesThePopupFirst() {
        val s = start { chooser(it, SType.RADIO) }
        // Off TV the cursor starts unset and up leaves it so; down puts it on row 0, and up from
        // there stays, without a highlight.
        s.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(RecyclerView.NO_POSITION, s.settingsAdapter!!.cursor)
        s.key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0, s.settingsAdapter!!.cursor)
        assertFalse(s.row(0).lit())
        s.key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER)
        val p = s.settingsPopup!!
        assertTrue(p.window.isShowing)
        s.key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(2, p.lineCursor)
        // The first back closes the popup; the second back finishes the screen.
        s.key(KeyEvent.KEYCODE_BACK)
        assertFalse(p.window.isShowing)
        assertFalse(s.isFinishing)
        s.key(KeyEvent.KEYCODE_BACK)
        assertTrue(s.isFinishing)
    }
}
