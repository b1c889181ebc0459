package com.elrinia.trombone

/**
 * Keeps the last three beat times and predicts the next two.
 */
class Beats() {
    var beatCount = 0 //total beats in current session
    var beatIter = 0 //next to last beat in current iteration (4 beats)
    var rate  = 8000  // samples per second
        set(value) {
            field = value
            ratemult = value/1000
        }
    /**
     * Integer division: 8000 gives 8 samples per millisecond, and 44100 truncates to 44.
     */
    var ratemult = rate/1000  // optimization, multiply by millis.

    // Times these beats occured, m2 being the one before m1 etc.
    // Held in "simulated" millisecond time, used to match sample clock if all stable.
    var beatm2 = -1L
    var beatm1 = -1L
    var beat0 = -1L

    // times we want to let other objects know (like marchers) about, AKA targetTime
    var beatp1 = -1L
    var beatp2 = -1L

    @Synchronized
    fun beat() {
        beatIter ++  // counts up infinitely
        beatCount ++  // TODO clean up synchronization issues around count or not.
        beatm2 = beatm1
        beatm1 = beat0
        val currentTime = System.currentTimeMillis()
        beat0 = currentTime

        if (beatm1 != -1L) {
            // Repeats the last interval. Example: previous beat at 1000 and now 1500 gives 2000.
            beatp1 = currentTime + currentTime - beatm1
        }

        if (beatm2 != -1L) {
            // expectation is that we're adu turnstile rate and not using off-beats.
            val wtime = (currentTime - beatm1).toFloat()
            val wtimem1 = (beatm1 - beatm2).toFloat()
            // start with a lopsided average(s)
            val ptime = (wtimem1 * (1 - 0.7f))
            val weightedPTime = (ptime + wtime*.7f).toInt()
            beatp2 = currentTime + weightedPTime * 2
        }
    }

    @Synchronized
    fun getBeatPlus1() : BeatData {
        val bd1 = BeatData(beatp1, rate, beatIter)
        // Samples per beat, capped at one second's worth. Example: 500 ms at 8000 gives 4000.
        var wpb = (beat0 - beatm1).toInt()*ratemult
        if (wpb > rate) {
            wpb = rate
        }
        bd1.wperbeat = wpb
        return bd1
    }

    @Synchronized
    fun getBeatPlus2(): BeatData {
        val ret = BeatData(beatp2, 0, beatIter)
        return ret
    }

    // for audio synch and control controls
    @Synchronized
    fun started(): Boolean {
        // Only beat() changes beatIter, so reset() does not clear this.
        return beatIter != 0
    }

    @Synchronized
    fun getCount(): Int {
        return beatCount
    }

    // for gradually turning off spread
    @Synchronized
    fun reset(count: Int) {
        beatCount = count
    }
}
