package com.elrinia.trombone

/** Description of a single note currently being output
 */
class NoteStats(val bn: BrickNote, val note: Note, envoffw: Int, val volume: Float) {
    var notelenm: Int = 0
    var noteoffm: Int = 0
    var noteoffw: Int = 0 // offset in samples into wave
    var envoffw: Int = 0
    var done: Boolean = false

    init {
        notelenm = note.value
        noteoffm = note.position
        this.envoffw = envoffw
        // Figure offset into wave table
        if (note.artic == 5) {
            noteoffw = bn.loopStart
        } else {
            if ((note.slur and 4) != 0) {
                noteoffw = 0
            } else {
                noteoffw = 0
            }
        }
    }
}
