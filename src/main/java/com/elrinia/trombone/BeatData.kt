package com.elrinia.trombone

/**
 * Beats fills targettime with wall-clock millis, and -1 means not yet predicted.
 */
class BeatData(targetTime: Long, wperbeat: Int, beatIter: Int) {
    var targettime = targetTime
    var starttime = 0L
    var wperbeat = wperbeat
    var beatiter = beatIter  //TODO let this apply to multicolor marching
    var wuntiltime = 0
}
