package com.elrinia.trombone

/**
 * Note with position, value, pitch, slur and articulation
 */
class Note
(val position: Int, val value: Int, val pitch: Int, val slur: Int, val artic: Int) {
    // Keeps pitch, slur and articulation from the given note with a new position and value.
    constructor(note: Note, position: Int, value: Int) : this(position, value, note.pitch, note.slur, note.artic)
    constructor(note: Note, position: Int, value: Int, pitch: Int) : this(position, value, pitch, note.slur, note.artic)
}
