/*
 * Per-measure data for one Part: notes, stats, solo range and highlight mode.
 */
package com.elrinia.trombone

class MeasurePart(val part: Part)
{
    /**
     * Recomputed on each read as the part's volume times vboost, e.g. 0.5 × 1.2 = 0.6.
     */
    val volume get() = part.getVolume() * vboost
    val notestats = ArrayList<NoteStats>()
    val notes = ArrayList<Note>()
    var vboost = 1f
    var solofrom = 0f
    var soloto = 0f
    var highlight = 0// 0-none 1-me-only 2-me-main 3-mostly-me 4-solo-me 5 - all
    var other : MeasurePart? = null
}
