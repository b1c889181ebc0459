/*
 * Immutable pair of an index and an integer id.
 */
package com.elrinia.trombone

class DemoSpec(val index: Int, val id: Int)
