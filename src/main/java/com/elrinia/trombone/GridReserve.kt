package com.elrinia.trombone

/**
 * A reserved block of DrawGrid cells.
 */
class GridReserve
