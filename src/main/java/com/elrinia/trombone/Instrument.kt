/*
 * Instrument with a note range and a first index; altvol starts at 1.0.
 */
package com.elrinia.trombone

class Instrument (val name : String, val lowNote : Int, val highNote: Int, val firstIndex: Int)
{
    var altvol = 1.0f
    fun setAltVol (vol: Float)
    {
        altvol = vol
    }
}
