/*
 * Loads an instrument table, per-note loop points and a block of sample data from two assets at
 * construction. The table is read with DataInputStream, so its ints and shorts are big-endian:
 * first rate, samples, instrcount and notecount, then instrcount entries of a name and three
 * unsigned shorts, then notecount pairs of ints. The data asset is opened only after every table
 * read succeeds, and its bytes are decoded as signed 16-bit little-endian values into data. When
 * an asset cannot be opened, the error is logged and the defaults stay.
 */
package com.elrinia.trombone

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.DataInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * Instrument table, note loop points and 16-bit sample data read from the
 * DATA/brick.toc and DATA/brick.dat assets.
 *
 * TODO more cohesive name
 */
class Brick(val context: Context) {
    val TAG = "Brick"

    var data  = FloatArray(0)

    var rate = 8000
    var samples = 8000
    var instrcount = 1
    var notecount = 10

    val instruments = mutableMapOf<String, Instrument>()

    // don't know if this really needs to do a size that's immutable by the time we're done.
    val notes = ArrayList<BrickNote>()

    init {
        var abrick : InputStream? = null
        var ditoc: DataInputStream? = null

        var gotAll = false
        // run with return@run lets a failed open leave early while still reaching the close below.
        run {
            var gotToc = false
            try {
                abrick = context.assets.open("DATA/brick.toc", AssetManager.ACCESS_BUFFER)
                ditoc = DataInputStream(abrick)
                gotToc = true
            } catch (e: FileNotFoundException) {
                Log.e(TAG, "File not found: " + "DATA/brick.toc")
            } catch (e: IOException) {
                Log.e(TAG, "IO exception")
            }
            if (!gotToc) {
                return@run
            }

            rate = ditoc!!.readInt()
            samples = ditoc!!.readInt()
            instrcount = ditoc!!.readInt()
            notecount = ditoc!!.readInt()

            for (iind in 0 until instrcount) {
                val iname = IOUtil.readString(ditoc!!)
                instruments[iname] = Instrument(iname,
                        ditoc!!.readUnsignedShort(),
                        ditoc!!.readUnsignedShort(),
                        ditoc!!.readUnsignedShort())
            }

            // Volume factors apply only to instruments named in the table; ?.let skips any absent
            // name.
            instruments["saxophone"]?.let {it.setAltVol(0.7f)}
            instruments["trombone"]?.let {it.setAltVol(0.4f)}
            instruments["dog"]?.let {it.setAltVol(2.5f)}
            instruments["car"]?.let {it.setAltVol(1.7f)}
            instruments["horn"]?.let {it.setAltVol(1.3f)}
            instruments["tuba"]?.let {it.setAltVol(1.1f)}

            for (i in 0 until notecount) {
                notes.add(BrickNote(ditoc!!.readInt(), ditoc!!.readInt(), i))
            }

            gotAll = true
        }
        // Closing the DataInputStream also closes the asset stream it wraps.
        ditoc?.close()

        if (gotAll) {
            run {
                try {
                    abrick = context.assets.open("DATA/brick.dat", AssetManager.ACCESS_BUFFER)
                } catch (e: FileNotFoundException) {
                    Log.e(TAG, "File not found: " + "DATA/brick.dat")
                    return@run
                } catch (e: IOException) {
                    Log.e(TAG, "IO exception")
                    return@run
                }
                // use closes the stream once all bytes are read.
                val totalBytes = abrick!!.use { it.readBytes() }

                // An odd trailing byte is dropped.
                val count = totalBytes.size/2
                data = FloatArray(count)

                for (p in 0 until count) {
                    // 16-bit little endian samples
                    val hb = (totalBytes[p*2+1].toInt() and 0xff) shl 8
                    // E.g. bytes 0x34, 0x12 give 0x1234 = 4660, while 0x00, 0x80 give 0x8000,
                    // which toShort turns into -32768.
                    val sd = (totalBytes[p*2].toInt() and 0xff) or hb
                    data[p] = (sd.toShort()).toFloat()
                }
            }
        }
    }


    fun getNote(noteind: Int): BrickNote {
        // Throws when noteind is outside 0 until notes.size.
        return notes[noteind]
    }

    fun getInstrument(name: String) : Instrument? {
        return instruments[name]
    }


}
