/*
 * Drawing contract for Aniwall: initHolder runs while a holder's specs is empty, updateDisplay
 * runs on every update, and background is read when a holder is built.
 */
package com.elrinia.trombone

import android.content.res.Resources

interface AniwallImplementer {
    fun initHolder(h: AniwallHolder, resources : Resources)
    fun updateDisplay(h: AniwallHolder)
    val background: Int
}
