package com.elrinia.trombone

import android.graphics.Bitmap

/**
 * Base of a DrawGrid background: draw() paints picture and uploads it as GL texture textureName
 * (-1 until then); done marks it usable.
 */
abstract class BackgBase(val width: Float, val height: Float) {
    var picture: Bitmap? = null
    var textureName = -1
    var done = false
    abstract fun draw()
}
