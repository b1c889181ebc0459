package com.elrinia.trombone

//Used to instantiate a player
class PlayerSpec (val cname: String, spec0: String) { //spec might have placeholders for Character
    /**
     * Applied to AniParams when a Player builds its animation; cname becomes Player.cname.
     */
    val spec: String = spec0
}
