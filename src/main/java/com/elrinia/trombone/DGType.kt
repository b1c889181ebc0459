/*
 * Enumerates three kinds: TOP, ROOM and DRAWER.
 */
package com.elrinia.trombone

enum class DGType {
    TOP, ROOM, DRAWER
}
