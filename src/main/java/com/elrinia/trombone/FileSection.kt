/*
 * Integer tags for sections of a saved file; unknown codes map to ERROR.
 */
package com.elrinia.trombone

enum class FileSection(var value:Int) {
  ERROR(-1),
  DONE(0),
  CHARS(1),
  PEOPLE(2);
  companion object {
    fun fromValue(value:Int):FileSection = FileSection.values().find({it.value == value}) ?: ERROR
  }
}
