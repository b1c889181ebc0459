/*
 * Groups three IntArrays: a from array and its start and end target arrays.
 */
package com.elrinia.trombone

class RWarp(
    val from: IntArray,
    val startto: IntArray,
    val endto: IntArray
)
