/*
 * Holds the active characters in a list with at most one entry per id, looked up by position, or
 * by picture id first and then by id.
 */
package com.elrinia.trombone

import java.util.LinkedList

class Characters(var model: GeoViewModel) {
    class CSpec(val name: String, val sname: String, val targetx: Float, val targety: Float)
    var chars: LinkedList<Character> = LinkedList()
    /**
     * When the id is already present the existing entry is returned and the passed object is not
     * added.
     */
    fun addChar(char: Character): Character {
        for (oldChar in chars) {
            if (char.id == oldChar.id) return oldChar
        }
        chars.add(char)
        return char
    }

    operator fun get(i: Int): Character {
        return chars[i]
    }

    /**
     * An empty id never matches pictureId, so characters whose pictureId is still empty are found
     * only through the id loop.
     */
    operator fun get(id: String): Character? {
        for (curChar in chars)
            if (id != "" && curChar.pictureId == id) return curChar
        for (curChar in chars)
            if (curChar.id == id) return curChar
        return null
    }

    fun isActive(id: String): Boolean {
        for (curChar in chars) if (id == curChar.id) return true
        return false
    }

    companion object {
        var currentSubject: Character? = null
    }
}
