/*
 * Numbered measure that holds its MeasureParts; the lookups scan them in order.
 */
package com.elrinia.trombone

class Measure(val number : Int)
{
    val parts = ArrayList<MeasurePart>()
    var keybase = 0
    var is68 = false

    /**
     * Returns the first entry whose part matches, or null; the name overload compares part names
     * instead.
     */
    fun getMeasurePart (part:Part) : MeasurePart? {
        parts.forEach { mp -> if (mp.part == part) return mp }
        return null
    }
    fun getMeasurePart (pname:String) : MeasurePart? {
        parts.forEach { mp -> if (mp.part.name == pname) return mp }
        return null
    }
}
