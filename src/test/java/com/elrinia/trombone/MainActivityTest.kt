/*
 * Robolectric tests of the splash screen. Each starts MainActivity through Program on a fresh
 * model and waits for the top view to become visible. It then checks the hint text, its picture
 * and the "hint" index kept in the default shared preferences, which the splash moves on at each
 * start.
 */
package com.elrinia.trombone

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun finish() = host.Launcher.finishAll()

    private fun startSplash(): MainActivity {
        val activity = Program.startSplash()
        // The hint shows at least a second after onCreate.
        Program.runUntil { activity.findViewById<View>(R.id.top).visibility == View.VISIBLE }
        // runUntil's result is ignored, so if the hint never shows within 10 s, the caller's
        // assertions fail instead.
        return activity
    }

    @Test
    fun splashShowsTheHintWithItsPictureAndMovesTheStoredIndexOn() {
        val splash = startSplash()
        assertEquals(splash.getString(R.string.hint0), splash.findViewById<TextView>(R.id.hint).text.toString())
        assertEquals(R.drawable.menug96,
            shadowOf(splash.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)
        // Preferences start empty, so index 0 gives hint0 and 1 is stored for the next start.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(splash).getInt("hint", 0))
        // Focus lost and regained starts nothing again.
        splash.onWindowFocusChanged(false)
        splash.onWindowFocusChanged(true)
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(splash).getInt("hint", 0))
    }

    @Test
    fun splashSkipsTheSeparatorSlots() {
        val context = RuntimeEnvironment.getApplication()
        // Index 5 is a separator slot: the splash shows hint2a and stores 7, one past the slot it
        // showed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("hint", 5).commit()
        val splash = startSplash()
        assertEquals(splash.getString(R.string.hint2a), splash.findViewById<TextView>(R.id.hint).text.toString())
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(splash).getInt("hint", 0))
    }
}
