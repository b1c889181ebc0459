/*
 * Loop start and end read for one note, with its table position.
 */
package com.elrinia.trombone

class BrickNote(val loopStart: Int, val loopEnd: Int, val index: Int)
