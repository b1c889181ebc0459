/*
 * Holds a button's id, image resource, text, up/down/left/right values and its ImageButton; the
 * short constructor sets resource -1 and empty text.
 */
package com.elrinia.trombone

import android.widget.ImageButton

class ButtonSpec(val id: Int, val resource: Int, val alt: String, val up: Int, val down: Int, val left: Int, val right: Int) {
	constructor(id: Int, up: Int, down: Int, left: Int, right: Int) : this(id, -1, "", up, down, left, right) {}

	var button: ImageButton? = null
}
