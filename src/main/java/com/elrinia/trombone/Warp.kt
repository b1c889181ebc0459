/*
 * Rewrites the notes of a two-measure span for a rhythm warp and an optional minor mode. init
 * picks one companion RWarp table from warptype; warp() lowers chosen scale degrees when minorize
 * is set and, if a table was picked, sends the note's start and end through map(), a
 * piecewise-linear interpolation from the table's from points to its startto or endto points.
 * Second-measure notes are shifted by 96 so one 0..192 table covers both measures.
 */
package com.elrinia.trombone

//
// Create a warp between two measures; positions (0..192) are
// shifted based on the transformation, independent of the
// actual time signature(s).
class Warp(keybase: Int, minorize: Boolean, warptype: Int) {
    val keybase: Int
    val minorize: Boolean
    /**
     * Null means note timing is left alone; init sets it from warptype.
     */
    var rwarp: RWarp? = null

    /**
     * Finds the first breakpoint i with value <= from[i] and interpolates between (from[i-1],
     * to[i-1]) and (from[i], to[i]), truncating toward zero; with swing4's startto, 36 lies
     * between 24 and 48 and becomes 32 + 16 * 12 / 24 = 40.
     */
    private fun map(value: Int, from: IntArray, to: IntArray): Int {
        var i = 0
        // The scan is bounded by to.size, so from needs at least that many entries; a value at or
        // below from[0] gives 0.
        while (i < to.size && value > from[i]) ++i
        if (i == 0) return 0
        // Reached only by values above the last breakpoint; 192 itself interpolates to the last to
        // entry, which is 180 in straighten's endto.
        if (i == to.size) return 192
        val segvalue = (to[i] - to[i - 1]).toFloat() * (value - from[i - 1]).toFloat() / (from[i] - from[i - 1]).toFloat()
        return to[i - 1] + segvalue.toInt()
    }

    /**
     * Returns the same Note when there is neither minorizing nor a table, else a new Note with the
     * adjusted start, length and pitch; measure2 marks a second-measure note.
     */
    fun warp(note: Note, measure2: Boolean): Note {
        var pitch = note.pitch
        if (!minorize && rwarp == null)
            return note
        // Lower third, sixth and seventh to the minor scale if needed
        if (minorize && pitch >= 10) {
            // Pitches below 10 are kept; pitch classes 4, 9 and 11 semitones above keybase drop
            // one semitone, so with keybase 0 pitch 64 becomes 63 and 62 stays.
            val pitch12 = pitch % 12
            if (pitch12 == (keybase + 4) % 12 || pitch12 == (keybase + 9) % 12)
                pitch--
            else if (pitch12 == (keybase + 11) % 12)
                pitch -= 1
        }
        // Adjust position and value for warp
        var start: Int = note.position
        if (measure2)
            start += 96
        var length: Int = note.value
        if (rwarp != null) {
            val startto = map(start, rwarp!!.from, rwarp!!.startto)
            var endto: Int
            // Ends go through startto when slur has bit 0x2 or 0x8, landing where a note starting
            // there would be placed, and through endto otherwise; with straighten, start 32 and
            // length 16 map the start to 24 and the end 48 to 48 (length 24) or to 36 (length 12).
            endto = if (0 != note.slur and 0xa)
                map(start + length, rwarp!!.from, rwarp!!.startto)
            else
                map(start + length, rwarp!!.from, rwarp!!.endto)
            length = endto - startto
            start = startto
        }
        if (measure2)
            start -= 96
        return Note(note, start, length, pitch)
    }

    companion object {
        val TAG = "Warp"
        /**
         * Each RWarp lists breakpoints (from) and their new places for note starts (startto) and
         * ends (endto); in skip2, 24 moves to 16 and 72 to 64 while 48 and 96 stay.
         */
        val skip2 = RWarp(
            intArrayOf(0, 24, 48, 72, 96, 120, 144, 168, 192),  // from
            intArrayOf(0, 16, 48, 64, 96, 128, 144, 176, 192),  // start to
            intArrayOf(0, 16, 48, 64, 96, 128, 144, 176, 192)
        )
        val skip1 = RWarp(
            intArrayOf(0, 24, 48, 72, 96, 120, 144, 168, 192),  // from
            intArrayOf(0, 32, 48, 80, 96, 112, 144, 160, 192),  // start to
            intArrayOf(0, 32, 48, 80, 96, 112, 144, 160, 192)
        )
        val skip1b = RWarp(
            intArrayOf(0, 24, 48, 72, 96, 120, 144, 168, 192),  // from
            intArrayOf(0, 16, 48, 64, 96, 112, 144, 160, 192),  // start to
            intArrayOf(0, 16, 48, 64, 96, 112, 144, 160, 192)
        )
        /**
         * 24, 72 and 120 each move 8 later, giving 32/16 splits of each 48-tick pair, but 168
         * moves 8 earlier, giving 16/32 for the last pair.
         */
        val swing4 = RWarp(
            intArrayOf(0, 24, 48, 72, 96, 120, 144, 168, 192),  // from
            intArrayOf(0, 32, 48, 80, 96, 128, 144, 160, 192),  // start to
            intArrayOf(0, 32, 48, 80, 96, 128, 144, 160, 192)
        )
        val swingd = RWarp(
            intArrayOf(0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180, 192, 192),  // from
            intArrayOf(0, 16, 24, 40, 48, 64, 72, 88, 96, 112, 120, 136, 144, 160, 168, 184, 192),  // start to
            intArrayOf(0, 16, 24, 40, 48, 64, 72, 88, 96, 112, 120, 136, 144, 160, 168, 184, 192)
        )
        val swing = RWarp(
            intArrayOf(0, 24, 48, 72, 96, 120, 144, 168, 192),  // from
            intArrayOf(0, 32, 48, 80, 96, 128, 144, 176, 192),  // start to
            intArrayOf(0, 32, 48, 80, 96, 128, 144, 176, 192)
        )
        val swing3 = RWarp(
            intArrayOf(0, 24, 48, 72, 96, 120, 144, 168, 192),  // from
            intArrayOf(0, 16, 48, 80, 96, 112, 144, 176, 192),  // start to
            intArrayOf(0, 32, 48, 80, 96, 128, 144, 176, 192)
        )
        val swing2 = RWarp(
            intArrayOf(0, 24, 48, 72, 96, 120, 144, 168, 192),  // from
            intArrayOf(0, 32, 48, 64, 96, 128, 144, 160, 192),  // start to
            intArrayOf(0, 32, 48, 64, 96, 128, 144, 160, 192)
        )
        val waltz = RWarp(
            intArrayOf(0, 48, 96, 144, 192),  // from
            intArrayOf(0, 32, 96, 160, 192),  // start to
            intArrayOf(0, 32, 96, 160, 192)
        )
        val waltz2 = RWarp(
            intArrayOf(0, 48, 96, 144, 192),  // from
            intArrayOf(0, 64, 96, 128, 192),  // start to
            intArrayOf(0, 64, 96, 128, 192)
        )
        val w2to3 = RWarp(
            intArrayOf(0, 48, 96, 144, 192),  // from
            intArrayOf(0, 64, 96, 160, 192),  // start to
            intArrayOf(0, 64, 96, 160, 192)
        )
        /**
         * startto and endto differ here: a note from 176 to 192 starts at 168 but ends at 180, so
         * it lasts 12.
         */
        val straighten = RWarp(
            intArrayOf(0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192),  // from
            intArrayOf(0, 12, 24, 48, 60, 72, 96, 108, 120, 144, 156, 168, 192),  // start to
            intArrayOf(0, 12, 24, 36, 60, 72, 84, 108, 120, 132, 156, 168, 180)
        )
        val synco = RWarp(
            intArrayOf(0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192),  // from
            intArrayOf(0, 12, 24, 36, 60, 84, 96, 108, 120, 132, 156, 180, 192),  // start to
            intArrayOf(0, 12, 24, 36, 48, 72, 96, 108, 120, 132, 144, 168, 192)
        )
        val waltz68 = RWarp(
            intArrayOf(0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180, 192),  // from
            intArrayOf(0, 8, 16, 24, 32, 40, 48, 72, 96, 120, 144, 152, 160, 168, 176, 184, 192),  // start to
            intArrayOf(0, 8, 16, 24, 32, 40, 48, 72, 96, 120, 144, 152, 160, 168, 176, 184, 192)
        )
        val doublehead = RWarp(
            intArrayOf(0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180, 192),  // from
            intArrayOf(0, 24, 48, 56, 64, 72, 80, 88, 96, 120, 144, 152, 160, 168, 176, 184, 192),  // start to
            intArrayOf(0, 24, 48, 56, 64, 72, 80, 88, 96, 120, 144, 152, 160, 168, 176, 184, 192)
        )
        val doubletail = RWarp(
            intArrayOf(0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180, 192),  // from
            intArrayOf(0, 8, 16, 24, 32, 40, 48, 72, 96, 104, 112, 120, 128, 136, 144, 168, 192),  // start to
            intArrayOf(0, 8, 16, 24, 32, 40, 48, 72, 96, 104, 112, 120, 128, 136, 144, 168, 192)
        )
        val w8to9 = RWarp(
            intArrayOf(0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180, 192),  // from
            intArrayOf(0, 11, 22, 32, 43, 53, 64, 80, 96, 107, 118, 128, 139, 150, 160, 176, 192),  // start to
            intArrayOf(0, 11, 22, 32, 43, 53, 64, 80, 96, 107, 118, 128, 139, 150, 160, 176, 192)
        )
        val rw1 = RWarp(
            intArrayOf(0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192),  // from
            intArrayOf(0, 12, 24, 36, 60, 84, 96, 120, 144, 156, 172, 180, 192),  // start to
            intArrayOf(0, 12, 24, 36, 48, 72, 96, 108, 132, 156, 172, 184, 192)
        )
        val rw2 = RWarp(
            intArrayOf(0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192),  // from
            intArrayOf(0, 12, 36, 48, 60, 84, 96, 108, 120, 132, 156, 180, 192),  // start to
            intArrayOf(0, 12, 24, 48, 60, 72, 96, 108, 120, 132, 144, 168, 192)
        )
        val rw3 = RWarp(
            intArrayOf(0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192),  // from
            intArrayOf(0, 24, 48, 60, 72, 84, 96, 108, 120, 132, 156, 180, 192),  // start to
            intArrayOf(0, 12, 36, 60, 72, 84, 96, 108, 120, 132, 144, 168, 192)
        )
        val rw5 = RWarp(
            intArrayOf(0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192),  // from
            intArrayOf(0, 12, 24, 60, 72, 84, 96, 108, 120, 156, 168, 180, 192),  // start to
            intArrayOf(0, 12, 24, 36, 72, 84, 96, 108, 120, 144, 168, 180, 192)
        )
        val rw7 = RWarp(
            intArrayOf(0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192),  // from
            intArrayOf(0, 12, 24, 36, 60, 84, 108, 132, 144, 156, 172, 180, 192),  // start to
            intArrayOf(0, 12, 24, 36, 48, 72, 96, 120, 144, 156, 172, 184, 192)
        )
    }

    init {

        // Only warptype 1, 2, 11, 12, 21 and 22 pick a table; any other value leaves rwarp null,
        // and then warp() changes pitch only when minorize is set.
        this.rwarp = when (warptype) {
            1 -> waltz
            2 -> swing4
            11 -> waltz68
            12 -> straighten
            21 -> w2to3
            22 -> swingd
            else -> null
        }
        this.keybase = keybase
        this.minorize = minorize
    }
}
