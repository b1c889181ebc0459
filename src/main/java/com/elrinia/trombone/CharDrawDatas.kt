/*
 * Builds CharDrawData parts by name and keeps them in dds, so that later parts can look up earlier
 * ones while loading.
 */
package com.elrinia.trombone

import android.content.Context
import android.util.Log

//
// load up and manage CharDrawData objects
//

class CharDrawDatas(var context: Context) {
    var dds: HashMap<String, CharDrawData>

    fun addDrawData(name: String, type: CharDrawData.Type) {
        val dd = CharDrawData(this, context, name, type)
        dds[name] = dd
    }


    /**
     * Returns null, after logging, for any name that was never added.
     */
    operator fun get(name: String?): CharDrawData? {
        val dd = dds[name]
        if (dd == null) {
            val s = String.format("Part '%s' not defined", name)
            Log.e("DrawParts", s)
        }
        return dd
    }

    init {
        dds = HashMap()
    }
}
