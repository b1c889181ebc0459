package com.elrinia.trombone

/**
 * The measure being played: its index in Score.measures and its wall-clock start.
 */
class MeasureCue(val index: Int, val starttime: Long)
