/*
 * Typed, grouped span from start to end; Int bounds are converted to Float.
 */
package com.elrinia.trombone

class Highspec (val type : Int, val group : String, val start : Float, val end : Float)
{
    constructor (type : Int, group : String, start : Int, end : Int) : this(type, group, start.toFloat(), end.toFloat())
}
