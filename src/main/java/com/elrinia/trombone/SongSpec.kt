/*
 * Describes one song: a prefix, title, composer, line image resource and highlights.
 */
package com.elrinia.trombone

class SongSpec(val prefix: String, val name: String, val composer: String, val line: Int, val highlights:Array<Highspec>) {
}
