/*
 * Holds a value, a name text id and an image id; omitted fields become 0 or -1.
 */
package com.elrinia.trombone

class SettingsString (val value:Int, val name:Int, val img:Int) {
    constructor(): this(0,-1,-1)
    constructor(value:Int, img:Int): this(value,-1,img)
    constructor(name:Int): this(0,name,-1)
}
