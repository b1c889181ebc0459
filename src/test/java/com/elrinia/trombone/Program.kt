package com.elrinia.trombone

import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import host.Launcher

/**
 * Starts the program as the README's start command does: MainActivity with a fresh process-wide
 * model, then each activity that it starts, with the main looper running in real time.
 */
object Program {
    fun startSplash(): MainActivity {
        val field = GeoViewModel::class.java.getDeclaredField("instance")
        field.isAccessible = true
        field.set(null, null)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        return Launcher.start(MainActivity::class.java, null)
    }

    /**
     * Runs the main looper in steps of 10 ms of real time until done holds, at most ms.
     */
    fun runUntil(ms: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) Launcher.runFor(10)
        return done()
    }

    /**
     * The model as MainActivity's init leaves it, with the main scene and its players built.
     */
    fun startModel(): GeoViewModel {
        val splash = startSplash()
        runUntil { splash.initDone }
        return GeoViewModel[splash.application]!!
    }

    /**
     * The activity that from starts, once it has started it.
     */
    fun follow(from: Activity): Activity {
        var next: Activity? = null
        runUntil { next != null || Launcher.next(from).also { next = it } != null }
        return next!!
    }

    /**
     * The game screen that the splash opens.
     */
    fun startGame(): RenderActivity = follow(startSplash()) as RenderActivity

    /**
     * Runs until the music has played past measure m, at most ms.
     */
    fun playPast(game: RenderActivity, m: Int, ms: Long = 15000): Boolean =
        runUntil(ms) { game.model.music.measure > m }
}
