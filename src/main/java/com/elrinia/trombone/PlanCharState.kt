/*
 * Holds a character's planned state along with a screen position, a facing direction and a flag
 * saying whether that position was set explicitly. Every constructor that is given a position sets
 * userCoord true; building from a character alone leaves it false until setLocation or
 * setUserCoord runs. Grid placement goes through the grid overload of setLocation, which converts
 * a cell to a point, and offset then nudges that point relative to the facing direction.
 */
package com.elrinia.trombone

class PlanCharState: CharState {
    var coord = FloatCoord(100,100)
    var userCoord  = true
    var faceLeft = false
    var endTrigger = "root"

    constructor(cs: CharState, coord: FloatCoord, faceLeft: Boolean) : super(cs.char) {
        copy(cs)
        // The passed coord object is kept as is, so a later offset() on this state also moves the
        // caller's FloatCoord.
        this.coord = coord
        this.faceLeft = faceLeft
    }

    constructor(cs: CharState, pcs: PlanCharState) : super(cs.char) {
        copy(cs)
        coord = FloatCoord(pcs.coord)
        faceLeft = pcs.faceLeft
        // Set explicitly because copy(cs) runs first and could otherwise leave a different value
        // behind.
        userCoord = true
    }

    constructor(c: Character) : super(c.currentState) {
        // The default coord (100,100) stays in place here, and the flag marks it as not placed by
        // the user.
        userCoord  = false;
    }

    constructor(character: Character, coord: FloatCoord, faceLeft: Boolean) : super(character) {
        userCoord  = true;
        this.coord = coord;
        this.faceLeft = faceLeft
    }

    constructor(character: Character, pcs: PlanCharState) : super(character) {
        userCoord  = true;
        coord = FloatCoord(pcs.coord);
        faceLeft = pcs.faceLeft
    }

    constructor(charstate: PlanCharState) : super(charstate.char){
        copy(charstate)
        coord = FloatCoord(charstate.coord)
        faceLeft = charstate.faceLeft
        // This is the only constructor that carries the source's userCoord across rather than
        // forcing it true.
        userCoord = charstate.userCoord
    }

    fun setUserCoord(){
        userCoord = true
    }

    fun withRider(charState: CharState):PlanCharState{
        other = charState.char
        // Returns this so the call can be chained right after a constructor.
        pose.set(PName.PORT)
        return this
    }

    fun setLocation(coord1: FloatCoord, faceLeft:Boolean){
        coord = coord1
        this.faceLeft = faceLeft
        userCoord = true
    }

    /**
     * The x offset is mirrored by facing and y sits 3 units above the cell's lower-left y, scaled
     * by ssquish; e.g. center.x 200, xoff 10 and fl true gives x 190. This overload also sets
     * userCoord through the other setLocation.
     */
    fun setLocation(drawGrid: DrawGrid, gx: Int, gy: Int, fl: Boolean, xoff: Int) {
        faceLeft = fl

        val center = drawGrid.getCenter(gx, gy)
        val ll = drawGrid.getLL(gx, gy)

        setLocation(FloatCoord(center.x + (if(fl) -xoff else xoff), (ll.y-3)*drawGrid.ssquish), fl)
    }

    fun flip(){
        faceLeft = !faceLeft
    }

    /**
     * x is measured along the facing direction, so offset(5, 0) while facing left lowers coord.x
     * by 5; y is not affected by facing.
     */
    fun offset(x: Float, y: Float){
        if(faceLeft)
            coord.x -= x
        else
            coord.x += x
        coord.y += y
    }

    fun setTrigger(s: String){
        endTrigger = s
    }

    fun getTrigger(): String {
        return endTrigger
    }
}
