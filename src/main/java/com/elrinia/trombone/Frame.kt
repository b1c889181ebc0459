/*
 * Pose for one animation frame: an angle and a scale per zone, plus an anchor.
 */
package com.elrinia.trombone

class Frame(zonecount:Int, var unchanged:Boolean) {
  var angles:FloatArray = FloatArray(zonecount)
  var scales:FloatArray = FloatArray(zonecount)
  var anchor:Anchor = Anchor()
}
