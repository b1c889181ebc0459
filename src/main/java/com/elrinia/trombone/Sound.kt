/*
 * Pairs a raw sound resource with its volume; id is set once SoundPool loads it.
 */
package com.elrinia.trombone

class Sound (val resource:Int, val volume: Float) {
    var id = 0
}
