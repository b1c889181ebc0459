/*
 * Serves as the FileSectionReaderWriter for this model's CHARS and PEOPLE sections. Both sections
 * have empty branches, so neither stream is touched. Any other section returns false from both
 * methods.
 */
package com.elrinia.trombone

import android.content.Context
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class SaveRestore(val model: GeoViewModel): FileSectionReaderWriter {

    val context: Context = model.context

    /**
     * Returns false for every section, CHARS and PEOPLE included, and reads nothing from ins.
     */
    override fun readSection(section: FileSection, ins: ObjectInputStream, version: Int): Boolean {
        when (section) {
            FileSection.CHARS -> {
            }
            FileSection.PEOPLE -> {
            }
            else -> {
                return false
            }
        }
        return false
    }

    /**
     * Returns true for CHARS and PEOPLE without writing to out, and false for any other section.
     */
    override fun writeSection(section: FileSection, out: ObjectOutputStream): Boolean {
        when (section) {
            FileSection.CHARS -> {
            }
            FileSection.PEOPLE -> {
            }
            else -> {
                return false
            }
        }
        return true
    }

    companion object
}
