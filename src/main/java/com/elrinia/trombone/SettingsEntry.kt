/*
 * Holds one settings row: a title resource, a type, a preference id, choice names and the current
 * value as a bit mask that starts at defaultVal. PICK treats the mask as independent bits. Other
 * types keep one bit per choice.
 */
package com.elrinia.trombone

class SettingsEntry(val title: Int, val type: SType, val id: String, defaultVal: Int,  val names : Array<SettingsString>) {

    enum class SType {
        SECTION,
        SWITCH,
        RADIO,
        PICK,
        INFO,
        APP,
        DESC
    }

    var mask = defaultVal

    fun isSet (ind : Int) : Boolean = ((1 shl ind) and mask) != 0
    /**
     * For PICK, ORs in the bit; otherwise replaces the whole mask, e.g. set(2) gives 4.
     */
    fun set (ind: Int) {
        if (type == SType.PICK) {
            mask = mask or (1 shl ind)
        } else {
            mask = (1 shl ind)
        }
    }
    fun count() : Int = names.size
    fun clear (ind: Int) {
        mask = mask and (1 shl ind).inv()
    }
    /**
     * PICK flips the bit; other types just set it, so selecting again keeps it selected.
     */
    fun setOrToggle(ind : Int) {
        // we assume one for radio
        if (type == SType.PICK) {
            if (isSet(ind))
                clear(ind)
            else
                set(ind)
        } else {
            set(ind)
        }
    }
    /**
     * Joins the names whose bits are set with commas, e.g. mask 5 lists names 0 and 2. An empty
     * PICK gives "none", and other types with no matching bit give an empty string.
     */
    fun getDesc() : String {
        var s : String = ""
        if (type == SType.PICK && mask == 0) return "none"
        var sep = true
        for ( (i,n) in names.withIndex()) {
            if (isSet(i)) {
                if (sep)
                    sep = false
                else
                    s += ", "
                s += n.name
            }
        }
        return s
    }
}
