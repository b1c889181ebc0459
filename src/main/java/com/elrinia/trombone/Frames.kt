/*
 * Keeps an animation's ordered frames and maps any playback index to a frame, either holding the
 * last frame or looping over a tail of finalLoop frames.
 */
package com.elrinia.trombone

class Frames(zonecount:Int, loop:Int) {
  var zoneCount:Int = zonecount
  var finalLoop:Int = loop
  var frames:ArrayList<Frame> = ArrayList()
  var currentCount:Int = 0;  // Number of frames changed to make current pose during last animation.

  fun getCount():Int {
    return frames.size
  }

  val currentStart:Int get() {
    return frames.size - currentCount
  }

  /**
   * At least one frame is always added, and only the first is marked changed; currentCount lets
   * currentStart find that frame.
   */
  fun addFrames(count:Int) {
    currentCount = count
    frames.add(Frame(zoneCount, false))  // must do at least one that's changed
    var i = 1
    while(i<count) {
      frames.add(Frame(zoneCount, true))
      i++
    }
  }

  fun getFrame(i:Int):Frame {
    return frames[i]
  }

  fun getEffectiveFrame(which:Int):Frame {
    if (which < frames.size) {
      return frames[which]
    } else if (finalLoop == 0) {
      return frames[frames.size - 1]
    } else {
      // With 10 frames, finalLoop=3 and which=12: loopStart=7, giving frame 7+(5%3)=9. A finalLoop
      // of at least the frame count loops the whole list.
      var loopStart = frames.size - if (finalLoop < frames.size) finalLoop else frames.size
      var loopFrame = loopStart + ((which - loopStart) % (frames.size - loopStart))
      return frames[loopFrame]
    }
  }

  /**
   * Only finalLoop=1 ends playback; with that value, getEffectiveFrame still repeats the last
   * frame.
   */
  fun isDone(frame:Int):Boolean {
    return (finalLoop == 1) && frame >= frames.size
  }
}
