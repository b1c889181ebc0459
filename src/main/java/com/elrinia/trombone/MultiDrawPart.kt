package com.elrinia.trombone

/**
 * zoneNumberOffset stays -1 until addPartProcess assigns it, which also marks the part as
 * processed.
 */
class MultiDrawPart(@JvmField var name: String, @JvmField var drawData: ColorDrawData, @JvmField var charData: CharAniData.CharData, @JvmField var parentName: String, var parentZone: String) {
    // these are set post-processing and never change for each part
    @JvmField var zoneNumberOffset = -1   // within the big set of parts
    var pixelScale = 1f  // child part relative to parent

    // hack for hats and hair
    val isHair get(): Boolean = (name.length == 2 && name[1] == 'X')
    /**
     * isHair means a two-letter name ending in 'X'. isHat means a two-letter name starting with
     * 'H' or 'I'.
     */
    val isHat get(): Boolean = (name.length == 2 && (name[0] == 'H' || name[0] == 'I'))
}
