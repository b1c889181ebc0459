/*
 * Holds drawing state for a GeoViewModel: two bold white 20-unit text paints with a black shadow,
 * one centred and one left-aligned, plus a default 192 by 192 size, a surface id starting at -1
 * and an optional activity.
 */
package com.elrinia.trombone

import android.graphics.Color
import android.graphics.Paint
import androidx.appcompat.app.AppCompatActivity

class Render  (var model: GeoViewModel)
{

    // contexts
    var uiActivity: AppCompatActivity? = null
    fun setActivity (activity : AppCompatActivity) {uiActivity = activity }

    var TAG = "Paint"
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var lpaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var width = 192
    var height = 192
    var surfaceId = -1

    init {
        paint.setFakeBoldText(true)
        paint.textSize = 20f
        paint.setTextAlign(Paint.Align.CENTER)
        paint.color = Color.WHITE
        // A radius-5 shadow with zero offset puts a black halo around the white text so it stays
        // visible on light areas.
        paint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK)
        lpaint.setFakeBoldText(true)
        lpaint.textSize = 20f
        lpaint.setTextAlign(Paint.Align.LEFT)
        lpaint.color = Color.WHITE
        lpaint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK)
    }

}
