package com.elrinia.trombone

/** Cue for the note callbacks for display
 */
class NoteCue
(val start: Int, val end: Int, val pitch: Int, val highlight: Int) {
    // Links cues into a list.
    var next: NoteCue? = null
    // -1 until a time is set.
    var starttime: Long = -1
    var endtime: Long = -1
}
