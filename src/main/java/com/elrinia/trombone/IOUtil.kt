package com.elrinia.trombone

import java.io.DataInputStream
import java.nio.charset.Charset

object IOUtil {

        // reads a string prefixed by its byte length (one unsigned byte)
        @JvmStatic
        fun readString(ins : DataInputStream) : String {
            // The length prefix is one unsigned byte, so at most 255 bytes are read and 256 always
            // fits.
            val b : ByteArray = ByteArray(256)
            val len = ins.readUnsignedByte()
            (0 until len).forEach { i -> b[i] = ins.readByte() }
            return String(b, 0, len, Charset.forName("UTF-8"))
        }
}
