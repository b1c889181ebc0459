/*
 * Pairs character draw data with a packed color int, default 0.
 */
package com.elrinia.trombone

class ColorDrawData @JvmOverloads constructor(@JvmField var dd: CharDrawData, @JvmField var color: Int = 0)
