/*
 * Keeps one instrument's note cues in a singly linked list sorted by start tick and answers which
 * cue is current at a given time. addCue builds the list, and setCueTimes turns tick positions
 * into times. getPitch, getHighlight and getDrumFrame move orderHead forward past cues that have
 * started, so earlier cues are dropped and queries must come in non-decreasing time. The list
 * methods share the Part's lock, and name checks decide rhythm, lead and silence.
 */
package com.elrinia.trombone

//one instrument's ordered list of note cues
class Part(val name:String) {
    val nms = arrayOf<Int>()
    companion object {
        const val TAG = "Part"
    }
    val tms = arrayOf(9, 17, 32, 33, 40, 41, 54, 57, 60, 67, 76, 92)
    var tiestart = 0
    var orderHead: NoteCue? = null
    var orderTail: NoteCue? = null
    var instrument: Instrument? = null
    var altinstr: Instrument? = null
    var atb =  "a"
    var isPointed = false
    var silent = false
    private var volume = 1f
    val displayms = 60f
    val zeroframe= displayms/2-5

    /**
     * True when silent is set, or when the alternate instrument is car or dog and the part is not
     * a lead.
     */
    val isSilent: Boolean
        get() = if (silent) true else (altinstr?.name == "car" || altinstr?.name == "dog") && !isLead

    @Synchronized fun clearCues() {
        orderHead = null
        orderTail = null
    }

    /**
     * A cue tied with the tail goes after it. A cue between head and tail goes just before the
     * first later cue whose start is not less than its own. The inner walk cannot run past the end
     * because the tail's start is larger than the new cue's.
     */
    @Synchronized fun addCue(start: Int, value: Int, pitch: Int, highlight: Int) {
        //keeps cues sorted by start tick
        if (silent) return

        val addnote = NoteCue(start, start + value, pitch, highlight)

        if (orderTail == null) {
            orderTail = addnote
            orderHead = addnote
        } else if (addnote.start < orderTail!!.start) {   //general add
            if (addnote.start >= orderHead!!.start) {
                var an = orderHead!!
                while (an.next!!.start < addnote.start)
                    an = an.next!!
                addnote.next = an.next
                an.next = addnote
            } else {
                addnote.next = orderHead
                orderHead = addnote
            }
        } else {
            orderTail!!.next = addnote
            orderTail = addnote
        }
    }

    fun setVolume(v:Float) {volume=v}
    /**
     * Part b plays at two thirds of its volume, so 1.0 becomes about .67.
     */
    fun getVolume() :Float = if (atb=="b") volume/1.5f else volume

    /**
     * Moves orderHead to the last timed cue that has started by m. It stops at the first untimed
     * cue (starttime -1) and never moves back.
     */
    private fun advance(m: Long) {
        if (orderHead == null || orderHead!!.next == null) return
        var onote = orderHead!!.next
        while (onote != null && onote.starttime != -1L && onote.starttime <= m) {
            orderHead = onote
            onote = onote.next
        }
    }

    /**
     * Returns -1 for an empty list, otherwise the head's pitch, which is the first cue's pitch
     * even before that cue starts.
     */
    @Synchronized
    fun getPitch(m: Long): Int {
        if (orderHead == null)
            return -1
         //advance pointer to one active now
        advance(m)
        return orderHead!!.pitch
    }

    @Synchronized
    fun getHighlight(m: Long): Int { //look at last and next for pitch
        val posthighlight: Int
        if (orderHead == null)
            return 0//not handled
        advance(m)
        posthighlight = orderHead!!.highlight
        // Once the head has ended, the next cue's highlight is shown early, or 0 if there is no
        // next cue.
        return if (m >= orderHead!!.endtime) (if (orderHead!!.next == null) 0 else orderHead!!.next!!.highlight) else posthighlight
    }

    /* Frame index relative to the current note start,
     * switching to the next note's frames once it comes closer
     */
    @Synchronized fun getDrumFrame(time: Long): Pair<Int, Int> {
        // Returns (-4,-1) when nothing is timed yet; the second value is the pitch to show, with
        // -1 meaning none.
        if (orderHead==null || orderHead!!.starttime==-1L) return Pair(-4,-1)
        advance(time)
        var frame = (time -orderHead!!.starttime).toFloat()
        // With displayms 60 and zeroframe 25, a time 100 ms before the start gives (-100-25)/60,
        // truncated to -2.
        if (frame < 0) return Pair(((frame - zeroframe)/ displayms ).toInt(), -1 ) //still within keyon
        val enduringframe = ((frame + zeroframe)/ displayms).toInt()   //keep showing end frame
        if (orderHead!!.next==null || orderHead!!.next!!.starttime == -1L) {
            return Pair(enduringframe, orderHead!!.pitch) //possible last note case
        }
        // Suppose the head started 100 ms ago and the next cue starts 200 ms after the head. Then
        // enduringframe is (100+25)/60 = 2 and this value is (100-200+25)/60 = -1, so (-1, next
        // pitch) is returned. If the next cue were 500 ms away, this value would be -6 and the
        // result would be (2, next pitch).
        frame = ((time -orderHead!!.next!!.starttime + zeroframe)/ displayms).toInt().toFloat()  //starts before next
        if (enduringframe==0) return Pair(0, orderHead!!.pitch) // original pitch before about 0
        return if (-frame < enduringframe)
            Pair(frame.toInt(), orderHead!!.next!!.pitch)  //short note
        else Pair(enduringframe, orderHead!!.next!!.pitch) //note ends before next starts
    }

    /**
     * Times only untimed cues whose start tick lies in wlow..whigh, counted from starttime at
     * wlow. For example, wlow 100, timepertick 5 and start 120 give starttime+100. The list is
     * sorted, so the walk stops at the first cue past whigh.
     */
    fun setCueTimes(wlow: Int, whigh: Int, starttime: Long, timepertick: Float) {
        var p :NoteCue? = orderHead
        while (p!=null && p.start <= whigh) {
            //only cues not yet timed and inside the window
            if (p.starttime == -1L && p.start >=wlow) {
                p.starttime = starttime + (timepertick * (p.start - wlow)).toInt()
                p.endtime = starttime + (timepertick * (p.end - wlow)).toInt()
            }
            p = p.next
        }
    }

    val isDrum: Boolean
        get() = name == "bdrum" || name == "cym" || name == "snarer" || name == "snarel"

    val isRhythm: Boolean
        get() = name == "tuba1" || name == "horn1" || isDrum

    /**
     * Lead covers every rhythm part, which in turn covers the drums.
     */
    val isLead: Boolean
        get() = isRhythm || name == "scor" || name == "cor1" || name == "clar1" || name == "flute1" || name == "trom1" || name == "oboe1" || name == "bassoon1" || name == "picc"
}
