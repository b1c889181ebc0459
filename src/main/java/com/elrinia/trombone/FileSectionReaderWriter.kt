/*
 * Contract for reading or writing one FileSection through Java object streams; reading also
 * receives a version number, and both return a Boolean.
 */
package com.elrinia.trombone

import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

interface FileSectionReaderWriter {
  @Throws(ClassNotFoundException::class, IOException::class)
  fun readSection(section:FileSection, file:ObjectInputStream, version:Int):Boolean
  @Throws(IOException::class)
  fun writeSection(section:FileSection, file:ObjectOutputStream):Boolean
}
