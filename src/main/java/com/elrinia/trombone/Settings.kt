/*
 * Builds the ordered list of rows for a settings screen and an id-keyed lookup of entries that
 * hold values, then loads stored values from the default SharedPreferences. The constructor
 * appends, in order: base entries, an apps section (one entry always, a second only with GPS), a
 * hints section built from MainActivity's hint tables, and a credits section. Hidden entries go
 * into lookup but not the list. The getters read mask from lookup, and setValue updates both mask
 * and the stored preference.
 */
package com.elrinia.trombone

import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.preference.PreferenceManager

class Settings (model: GeoViewModel) {

    /**
     * Keyed by id; a later entry with the same id replaces an earlier one.
     */
    val lookup: HashMap<String, SettingsEntry> = HashMap()
    val settings: ArrayList<SettingsEntry> = ArrayList()
    val model: GeoViewModel = model
    var settingsbase: Array<SettingsEntry> = arrayOf(
    )
    /**
     * Reachable through getSetting but never added to settings, so these are not listed.
     */
    var hidden: Array<SettingsEntry> = arrayOf(
        SettingsEntry(-1, SettingsEntry.SType.PICK, "songnum", 0, arrayOf()),
        SettingsEntry(-1, SettingsEntry.SType.SWITCH, "tophint", 1,
            arrayOf(
                SettingsString(0, -1, -1),
                SettingsString(1, -1, -1)
            )
        )
    )
    var credits: Array<Int> = arrayOf(
        R.string.sousa, R.string.ne, R.string.lo,
        R.string.et, R.string.wto, R.string.psample,
        R.string.isample, R.string.vsample
    )
    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(model.context)
    init {
        for (se in settingsbase)
            settings.add(se)
        // index the value-holding entries for lookup
        for (set in settings) {
            // At this point settings holds only settingsbase, so only those entries can enter
            // lookup here; SECTION and INFO rows carry no value.
            if (set.type != SettingsEntry.SType.SECTION && set.type != SettingsEntry.SType.INFO) {
                lookup.put(set.id, set)
            }
        }
        // insert referencing options
        settings.add(SettingsEntry(R.string.apps, SettingsEntry.SType.SECTION,"", 0, arrayOf()))
        settings.add(SettingsEntry(R.string.rgsh, SettingsEntry.SType.APP,"", 1, arrayOf(
            SettingsString(1, R.string.rgsh, R.drawable.rgsh),
        )))
        // The second app row is listed only when the device reports GPS.
        if (model.context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION_GPS))
            settings.add(SettingsEntry(R.string.ws, SettingsEntry.SType.APP,"", 2, arrayOf(
                SettingsString(2, R.string.ws, R.drawable.ws),
            )))

        settings.add(SettingsEntry(R.string.showhints, SettingsEntry.SType.SECTION,"", 0, arrayOf()))
        var tv = model.isTV()
        for (i in MainActivity.hints.indices) {
            var p = MainActivity.getHintp(i, tv)
            var h = MainActivity.getHints(i, tv)

            // Hints equal to hint0 are skipped; a p of -1 adds a blank section header in place of
            // an info row.
            if (h != R.string.hint0) {
                if (p == -1) {
                    settings.add(SettingsEntry(R.string.blank, SettingsEntry.SType.SECTION, "", 0, arrayOf()))
                } else {
                    settings.add(SettingsEntry(h, SettingsEntry.SType.INFO, "", 1, arrayOf(
                        SettingsString(1, h, p)
                    )))
                }
            }
        }

        settings.add(SettingsEntry(R.string.credits, SettingsEntry.SType.SECTION, "",0, arrayOf()))
        for (st: Int in credits) {
            settings.add(
                SettingsEntry(-1, SettingsEntry.SType.DESC, "",1, arrayOf(
                    SettingsString(1, st, -1)
                ))
            )
        }


        // put the hidden ones in the lookup now so they don't appear in settings view
        for (set in hidden)
            lookup.put(set.id, set)

        // init values from preferences
        updateFromPref()
    }

    // throws when id is not present
    fun getSetting (id: String) : SettingsEntry { return lookup.get(id)!! }
    /**
     * A mask of 1 reads as on, and any other value, e.g. 0, as off. The assert checks the type
     * only when assertions are enabled.
     */
    fun getSwitchValue (id : String) : Boolean {
        assert(getSetting(id).type == SettingsEntry.SType.SWITCH)
        return getSetting(id).mask == 1
    }
    fun setSwitchValue (id : String, value : Boolean) {
        assert(getSetting(id).type == SettingsEntry.SType.SWITCH)
        setValue(id, if (value) 1 else 0)
    }

    /**
     * Expects a positive mask and counts right shifts until it reaches 1, so mask 8 gives 3; with
     * several bits set it gives the highest bit, e.g. 6 gives 2.
     */
    fun getRadioValue (id: String) : Int {
        assert(getSetting(id).type == SettingsEntry.SType.RADIO)
        var mask = getSetting(id).mask
        var bit = 0
        while (mask != 1) { mask = mask shr 1; bit += 1 }
        return bit
    }
    /**
     * Inverse of getRadioValue: value 3 stores mask 8.
     */
    fun setRadioValue (id : String, value : Int) {
        assert(getSetting(id).type == SettingsEntry.SType.RADIO)
        setValue(id, 1 shl value)
    }

    fun getValue (id: String) : Int {
        return getSetting(id).mask
    }

    /**
     * Updates the in-memory mask first, then commits the same value to preferences synchronously;
     * always returns 0.
     */
    fun setValue (id: String, value : Int) : Int {
        getSetting(id).mask = value

        with (sp.edit()) {
            putInt(id, value)
            commit()
        }
        return 0
    }

    /**
     * Only entries in lookup are loaded, so list-only rows never read preferences. A stored -1
     * counts as absent and keeps the current mask.
     */
    fun updateFromPref() {
        for (set in lookup.values) {
            val dflt = -1
            val v = sp.getInt(set.id, dflt)
            if (v != dflt) {
                set.mask = v
            }
        }
    }
}
