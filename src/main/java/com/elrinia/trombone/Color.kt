/*
 * Converts a packed 0xRRGGBB int to RGBA floats in 0..1 with alpha 1.
 */
package com.elrinia.trombone

import kotlin.jvm.JvmStatic

object Color {
    @JvmStatic
    fun getColor(color: Int): FloatArray {
        return floatArrayOf((color shr 16 and 0xff) / 255f, (color shr 8 and 0xff) / 255f, (color and 0xff) / 255f, 1f)
    }
}
