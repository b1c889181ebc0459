package com.elrinia.trombone

/**
 * color stays 0, fully transparent in ARGB, until assigned.
 */
class BackgHex (var gx: Int, var gy: Int) {  // hex g-coordinates
    // color in "picture", that Bitmap image fed to openGL.
    @JvmField
    var color = 0
}
