/*
 * Common surface of a popup: indexed buttons, highlighting, clicks by id, dismissal and a state
 * code.
 */
package com.elrinia.trombone

interface Popupper {

    fun getButtonSpec(index: Int): ButtonSpec
    fun highlightButton(index: Int)
    fun dismiss()
    /**
     * The default does nothing, and PlayersPopup keeps this default.
     */
    fun flash(flashAlpha: Int) {}
    fun onClickId(clickid: Int)

    fun state(): Int



}
