/*
 * Saves program state as a versioned stream of tagged sections and reads it back, handing each
 * section's contents to a FileSectionReaderWriter. save writes an int version, then for each
 * requested section a short tag plus writeSection's data, then the DONE tag. restore reads the
 * version and then tags until DONE, passing each tag and the version to readSection. Each save
 * first renames the existing file to a .bak copy, which a failed restore tries once.
 */
package com.elrinia.trombone

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object StateFile {
    var currentVersion = 1

    @JvmStatic
    fun save(context: Context, rw: FileSectionReaderWriter,
             filename: String, sections: Array<FileSection>): Boolean {
        val output: FileOutputStream
        val objectOutputStream: ObjectOutputStream

        // Save previous version as backup
        try {
            // Moves the previous file aside; renameTo just returns false when nothing can be
            // renamed, and any exception is ignored, so the save goes on either way.
            val from = File(context.filesDir, filename)
            val to = File(context.filesDir, "$filename.bak")
            from.renameTo(to)
        } catch (e: Exception) {
        }

        try {
            output = context.openFileOutput(filename, Context.MODE_PRIVATE)
        } catch (e: FileNotFoundException) {
            Log.d("state save", "File not found")
            return false
        }

        try {
            objectOutputStream = ObjectOutputStream(output)
            objectOutputStream.writeInt(currentVersion)
            // Sections [A, B] give: int version, short A, A's data, short B, B's data, short DONE;
            // each reader must consume exactly what its writer wrote, or the next tag is read from
            // the wrong bytes.
            for (i in sections.indices) {
                objectOutputStream.writeShort(sections[i].value)
                // On a rejected section the file is left without its DONE tag, so a later restore
                // fails on it and falls back to the .bak copy.
                if (!rw.writeSection(sections[i], objectOutputStream)) {
                    objectOutputStream.close()
                    Log.e("state save", "Section error (%d)".format(sections[i].value))
                    return false
                }
            }
            objectOutputStream.writeShort(FileSection.DONE.value)
            objectOutputStream.close()
        } catch (e: IOException) {
            output.close()
            Log.d("save state", "IO exception")
            return false
        }

        if (filename != "RRecord") {
            Log.d("save state", "Success: " + filename)
        }
        return true
    }

    @JvmStatic
    @JvmOverloads
    fun restore(context: Context, rw: FileSectionReaderWriter, filename: String, tryBackup: Boolean = true): Boolean {
        var input: FileInputStream? = null
        var objectInputStream: ObjectInputStream
        var success = true

        try {
            input = context.openFileInput(filename)
        } catch (e: FileNotFoundException) {
            Log.e("restore state", "File not found: $filename")
            success = false
        }

        if (input != null) {
            success = true
            var version: Int
            try {
                objectInputStream = ObjectInputStream(input)
                version = objectInputStream.readInt()
                while (true) {
                    val section = objectInputStream.readShort().toInt()
                    // The loop ends only on the DONE tag or an exception; a stream that runs out
                    // before DONE throws an IOException (end of file) and counts as a failure.
                    if (section == FileSection.DONE.value) break
                    if (!rw.readSection(FileSection.fromValue(section), objectInputStream, version)) {
                        objectInputStream.close()
                        Log.e("state save", "Section error (%d)".format(section))
                        success = false
                    }
                }
                objectInputStream.close()
            } catch (e: ClassNotFoundException) {
                Log.e("restore state", "Bad class")
                success = false
            } catch (e: IOException) {
                Log.e("restore state", "IO exception")
                success = false
            } finally {
                input.close()
            }
        }

        if (!success) {
            // The retry passes tryBackup = false, so the .bak copy is tried once and its own
            // result is returned.
            if (tryBackup)
                return restore(context, rw, "$filename.bak", false)
        } else {
            Log.w("restore state", "Restored: " + filename)
        }
        return success
    }
}
