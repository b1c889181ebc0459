/*
 * Expands animation script templates for one or two named characters into concrete text by
 * replacing #-prefixed placeholder words. Construction fixes the specs column specind from the
 * first character's body class and reads the numeric suffixes al1 and al2 from the names. Callers
 * then set the mutable fields (pose, extra, extra2, extra3, declare, focus, speeds) and call
 * apply. apply walks the whitespace-separated words, swaps each placeholder for a field value, a
 * derived string or a specs row, and runs itself again on inserted row text so nested placeholders
 * resolve too. Fields are read at expansion time, so they must be set before apply is called.
 */
package com.elrinia.trombone

import kotlin.random.Random

/**
 * Holds the substitution state for a primary character name1 and an optional second character
 * name2. The secondary constructors pass an empty name2 when there is no second character, which
 * leaves al2 at 0.
 */
class AniParams(model: GeoViewModel, var name1: String, var name2: String) {
    /**
     * Body class of name1. It alone picks specind in init, so it decides which specs column every
     * table token expands to.
     */
    val aniclass: String = model.getAniClass(name1)
    /**
     * Body class of name2. apply only compares it with "zped" and "vped" to reroute #declareride
     * and #rider to their z or v rows.
     */
    val aniclass2 = model.getAniClass(name2)
    /**
     * al1 and al2 are the integer after the first '-' in name1 and name2. For example, "wolf-3"
     * gives 3, which fills #arm1 and #leg1 as "arm-3" and "leg-3". They stay 0 when the name has
     * no '-'.
     */
    var al1 = 0
    var al2 = 0

    /**
     * Template text substituted for #pose. It is passed through apply before insertion, so it may
     * contain any placeholder, including table tokens.
     */
    var pose = ""
    /**
     * Index into each specs row, from 1 to 5. It is set in init from aniclass and afterwards only
     * moved between 4 and 5.
     */
    var specind = 0
    /**
     * Substituted for #focus. It stays empty until setFocus is called.
     */
    var focus = ""
    /**
     * loop, speed1 and speed2 replace #loop, #speed1 and #speed2. All three default to "1" and are
     * set together by setSpeed.
     */
    var loop = "1"
    var speed1 = "1"
    var speed2 = "1"
    /**
     * Inserted verbatim for #extra, then looked up as a specs token. Setting it to a single bare
     * token such as "#hold" therefore expands that row in the same pass.
     */
    var extra = ""
    /**
     * Inserted for #extra2 with no table lookup. Only the fixed replacements at the end of the
     * token are applied to it.
     */
    var extra2 = ""
    /**
     * Substituted for #extra3 after being run through apply, so it may hold several words and
     * table tokens.
     */
    var extra3 = ""
    /**
     * Replaces the #declare word and is then looked up in specs. It should be a row token such as
     * the default #declare1; any other value is left as inserted apart from the final fixed
     * replacements.
     */
    var declare = "#declare1"

    /**
     * Set only by the CharState constructor and null for objects built from names or a Character.
     */
    var charState: CharState? = null

    init {
        // bped maps to column 1, qped to 2 and zped to 3. Any other class, including an
        // unrecognised one, falls to 4, which the Character constructor or setOppLegs can turn
        // into 5.
        specind = when (aniclass) {
            "bped" -> 1
            "qped" -> 2
            "zped" -> 3
            else -> 4
        }

        // split("-") on a name without '-' returns one element, so the size check leaves al1 at 0.
        // With more parts only the second is read, so "a-2-b" gives 2. toInt throws
        // NumberFormatException when that part is not an integer.
        val namep1 = name1.split("-")
        if (namep1.size >= 2)
            al1 = namep1[1].toInt()

        // Same parsing for name2. An empty name2 splits into a single empty string, so al2 stays
        // 0.
        val namep2 = name2.split("-")
        if (namep2.size >= 2)
            al2 = namep2[1].toInt()

    }

    /**
     * Single-character form: there is no second character, so name2 is the empty string.
     */
    constructor(model: GeoViewModel, char1: Character) : this(model, char1, "")
    /**
     * Delegates with the character's id as name1. This body runs after init, so specind is already
     * 4 for an unmatched class, and the legleg flag can then promote it to 5.
     */
    constructor(model: GeoViewModel, char1: Character, name2: String) : this(model, char1.id, name2) {
        if (specind == 4 && char1.legleg) specind = 5
    }

    /**
     * The second name is the id of cs.myGetOther(), or the empty string when that call returns
     * null.
     */
    constructor(model: GeoViewModel, cs: CharState) : this(model, cs.char, cs.myGetOther()?.id ?: "") {
        // charState is assigned before setDeclare, so the pose receives this object with every
        // field, including charState, already initialised.
        charState = cs
        cs.pose.setDeclare(this)
    }

    /**
     * Swaps only columns 4 and 5 and leaves bped, qped and zped columns untouched. Calling it
     * twice restores the original column.
     */
    fun setOppLegs() {
        if (specind == 4) specind = 5 else if (specind == 5) specind = 4
    }

    /**
     * Returns raw with its placeholders expanded, each word followed by one space, so the result
     * always ends with a space. A word expanded from a table row gains a second trailing space,
     * because the recursive call already appended one. Words not starting with '#' are copied
     * unchanged.
     */
    fun apply(raw: String) : String {
        // Splitting on whitespace means a placeholder must stand as its own word, so "x#name1" is
        // not expanded. Leading whitespace yields an empty first element, which is emitted as an
        // extra space.
        val strs = raw.split(Regex("\\s+"))
        var result = ""
        // Evaluated once per call from the second character's class. Together they decide whether
        // #declareride and #rider become their z or v variants.
        val isZped = aniclass2 == "zped"
        val isVped = aniclass2 == "vped"
        for (s1 in strs) {
            var s = s1
            // The length check skips empty words before s[0] is read.
            if (s.length != 0 && s[0] == '#' ) {
                // c is the word stripped to letters, digits and '#', so trailing punctuation is
                // ignored when matching: "#stand," gives c "#stand", and the replace calls below
                // keep the comma. A word containing other characters inside, such as '-', yields a
                // c that no longer occurs in s, so the lookups leave it unchanged.
                var c = s.filter { it.isLetterOrDigit() || it == '#'}

                // A branch that can produce a table token also moves c to that token, so the specs
                // loop expands it in the same pass. Because the checks run in sequence, a later
                // branch sees the renamed c. For example, declare set to "#declareride" is
                // rerouted to "#zdeclareride" when the second character is zped.
                if (c == "#declare") {
                    // With the default declare, "#declare;" becomes "#declare1;" and c becomes
                    // "#declare1", which the specs loop then expands for the current column.
                    s = s.replace(c, declare)
                    c = declare
                }
                // If aniclass2 is neither zped nor vped, c stays "#declareride" and the plain row
                // of that name is used.
                if (c == "#declareride" && isZped) {
                    s = s.replace(c, "#zdeclareride")
                    c = "#zdeclareride"
                }
                if (c == "#declareride" && isVped) {
                    s = s.replace(c, "#vdeclareride")
                    c = "#vdeclareride"
                }
                // extra is inserted as is, and c takes its raw value. A table lookup therefore
                // only succeeds when extra is exactly one token with no punctuation.
                if (c == "#extra") {
                    s = s.replace(c, extra)
                    c = extra
                }
                // c is not updated here, so whatever extra2 contains receives only the fixed
                // replacements at the end of this word.
                if (c == "#extra2") {
                    s = s.replace(c, extra2)
                }
                // extra3 and pose are expanded recursively before insertion. c is not changed, so
                // no table lookup follows for either.
                if (c == "#extra3") {
                    s = s.replace(c, apply(extra3))
                }
                if (c == "#pose") {
                    s = s.replace(c, apply(pose))
                }
                // Same z/v rerouting as #declareride: the second character's class selects the
                // #zrider or #vrider row.
                if (c == "#rider" && isZped) {
                    s = s.replace(c, "#zrider")
                    c = "#zrider"
                }
                if (c == "#rider" && isVped) {
                    s = s.replace(c, "#vrider")
                    c = "#vrider"
                }
                // With name1 "wolf-3", "#arm1" becomes "arm-3". al2 feeds the #arm2 and #leg2
                // forms in the same way.
                if (c == "#arm1") {
                    s = s.replace(c, "arm-"+al1)
                }
                if (c == "#arm2") {
                    s = s.replace(c, "arm-"+al2)
                }
                if (c == "#leg1") {
                    s = s.replace(c, "leg-"+al1)
                }
                if (c == "#leg2") {
                    s = s.replace(c, "leg-"+al2)
                }
                // Rows are scanned in array order, and only the first whose token equals c is
                // used. Its entry for specind replaces the token, and the whole word is run back
                // through apply so placeholders inside the row (#name1, #leg1, #ffoot, #extra2 and
                // others) resolve. A row must never lead back to its own token, directly or
                // through other rows, or this recursion does not end.
                for (rep in specs) {
                   if (c == rep[0]) {
                       // With specind 1, the word "#stand," becomes "A stand 0 1,". The recursive
                       // call returns "A stand 0 1, " because each of its four words gets a
                       // trailing space.
                       s = s.replace(c, rep[specind])
                       s = apply(s)
                       break
                   }
                }
                // These fixed placeholders are replaced last, so they also apply to text inserted
                // above. Each #delayN gets its own random value from 40 to 109, since nextInt(70)
                // yields 0 to 69. A value is drawn once per word, so repeated occurrences inside
                // one word share it.
                s = s.replace("#speed1", speed1)
                    .replace("#speed2", speed2)
                    .replace("#loop", loop)
                    .replace("#name1", name1)
                    .replace("#name2", name2)
                    .replace("#focus", focus)
                    .replace("#delay1", (40+Random.nextInt(70)).toString())
                    .replace("#delay2", (40+Random.nextInt(70)).toString())
                    .replace("#delay3", (40+Random.nextInt(70)).toString())
                    .replace("#delay4", (40+Random.nextInt(70)).toString())
                    .replace("#delay5", (40+Random.nextInt(70)).toString())
            }
            result += "$s "
        }
        return result
    }


    /**
     * Sets the string substituted for #focus. Only apply calls made afterwards see the new value.
     */
    fun setFocus(on: Boolean) {
        focus = if (on) {
            "2.5 100"
        } else {
            "1 -100"
        }
    }

    /**
     * Sets the three strings substituted for #loop, #speed1 and #speed2 together. Only apply calls
     * made afterwards use them.
     */
    fun setSpeed(loop: String, speed1: String, speed2: String) {
        this.loop = loop
        this.speed1 = speed1
        this.speed2 = speed2
    }

    /**
     * Every row needs six entries because specind can reach 5. An entry may itself contain
     * placeholders, including other row tokens such as #ffoot, because apply expands it again. If
     * two rows shared a token, only the first in array order would ever be used.
     */
    companion object {
        // first column is the token to expand; the remaining columns are picked by specind
        val specs = arrayOf<Array<String>>(
            arrayOf("#foot",            "A foot",   "A bfoot",  "B foot",   "B foot",     "B foot"),
            arrayOf("#zfoot",           "A foot",   "A bfoot",  "B foot",   "A bottom",  "B foot"),
            arrayOf("#ffoot",           "A ffoot",  "A fbfoot",  "C foot",   "C foot",     "C foot"),
            arrayOf("#bottom",          "A foot",   "A bfoot",  "A bottom", "A bottom",   "C foot"),
            arrayOf("#gofoot",          "A foot",   "A bfoot",  "B foot",   "A bottom",   "C foot"),
            arrayOf("#hand",            "A hand",   "A hand",   "E hand",    "E hand",     "E hand"),
            arrayOf("#declare1",        "A: #name1",
                "A: #name1",
                "A: #name1",
                "A: #name1",
                "D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle"),
            arrayOf("#declarewait",     "A: #name1; +: A hand",
                "A: #name1",
                "A: #name1",
                "A: #name1",
                "D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle"),
            arrayOf("#declareobj",      "A: #name2",
                "A: #name2",
                "A: #name2",
                "A: #name2",
                "A: #name2"),

            arrayOf("#oppdeclare1",     "A: #name1",
                "A: #name1",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; E: #arm1 A arm",
                "D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle",
                "A: #name1"),
            arrayOf("#declareAL",       "A: #name1",
                "A: #name1",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; E: #arm1 A arm",
                "D: #arm1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #arm1 A faxle",
                "D: #arm1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #arm1 A faxle"),
            arrayOf("#declareALobj",       "A: #name2",
                "A: #name2",
                "D: #arm2 A arm; C: #leg2 A leg; A: #name2; B: #leg2 A leg; E: #arm2 A arm",
                "D: #arm2 A faxle; C: #leg2 A baxle; A: #name2; B: #leg2 A baxle; E: #arm2 A faxle",
                "D: #arm2 A faxle; C: #leg2 A baxle; A: #name2; B: #leg2 A baxle; E: #arm2 A faxle"),
            arrayOf("#declareZAL",       "A: #name1",
                "A: #name1",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; E: #arm1 A arm",
                "A: #name1",
                "D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle"),
            arrayOf("#declareForceLeg",       "A: #name1",
                "A: #name1",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; E: #arm1 A arm",
                "D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle",
                "D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle"),
            arrayOf("#declarePorter",       "A: #name1",
                "A: #name1",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; E: #arm1 A arm",
                "A: #name1",
                "D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle"),

            arrayOf("#declarehold", "A: #name1; M: #name2 A hand #extra2; +: A hand",
                "A: #name1; M: #name2 A hand #extra2; +: A hand",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; M: #name2 E hand; E: #arm1 A arm #extra2",
                "D: #arm1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; M: #name2 E hand; E: #arm1 A faxle #extra2",
                "D: #arm1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; M: #name2 E hand; E: #arm1 A faxle #extra2"),
            arrayOf("#declareholdapple", "A: #name1; M: apple A hand #extra2; +: A hand",
                "A: #name1; M: apple A hand #extra2; +: A hand",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; M: apple E hand; E: #arm1 A arm #extra2",
                "D: #arm1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; M: apple E hand; E: #arm1 A faxle #extra2",
                "D: #arm1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; M: apple E hand; E: #arm1 A faxle #extra2"),
            arrayOf("#declareride", "A: #name1; M: #name2 A hand #extra2; +: A hand",
                "A: #name1; M: #name2 A ride #extra2; +: A head",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; M: #name2 E hand; E: #arm1 A arm #extra2",
                "M: #name2 A seat; A: #name1 #extra2",
                "M: #name2 A seat; D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle #extra2"),
            arrayOf("#declareswing", "A: swing; M: #name1 A seat; +: A fchain; +: M hand; +: A topbar",
                "A: swing; M: #name1 A seat; +: A fchain",
                "A: swing; P: leg M leg; M: #name1 A seat; N: leg M leg; O: arm M arm; +: A fchain; +: O root; +: A topbar",
                "A: swing; P: leg M baxle; Q: arm M faxle; M: #name1 A seat; N: leg M baxle; O: arm M faxle; +: A fchain; +: O root; +: A topbar",
                "A: swing; P: leg M baxle; Q: arm M faxle; M: #name1 A seat; N: leg M baxle; O: arm M faxle; +: A fchain; +: O root; +: A topbar"),
            arrayOf("#zdeclareride", "A: #name1; M: #name2 A hand; N: #leg2 M leg; O: #arm2 M arm #extra2; +: A hand",
                "A: #name1; M: #name2 A ride; N: #leg2 M leg; O: #arm2 M arm #extra2; +: A head",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; M: #name2 E hand; N: #leg2 M leg; O: #arm2 M arm; E: #arm1 A arm #extra2",
                "M: #name2 A seat; N: #leg2 M leg; O: #arm2 M arm; A: #name1 #extra2",
                "M: #name2 A seat; N: #leg2 M leg; O: #arm2 M arm; D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle #extra2"),
            arrayOf("#vdeclareride", "A: #name1; M: #name2 A hand; N: #leg2 M baxle; O: #arm2 M faxle #extra2; +: A hand",
                "A: #name1; M: #name2 A ride; N: #leg2 M baxle; O: #arm2 M faxle #extra2; +: A head",
                "D: #arm1 A arm; C: #leg1 A leg; A: #name1; B: #leg1 A leg; M: #name2 E hand; N: #leg2 M baxle; O: #arm2 M faxle; E: #arm1 A arm #extra2",
                "M: #name2 A seat; N: #leg2 M baxle; O: #arm2 M faxle; A: #name1 #extra2",
                "M: #name2 A seat; N: #leg2 M baxle; O: #arm2 M faxle; D: #leg1 A faxle; C: #leg1 A baxle; A: #name1; B: #leg1 A baxle; E: #leg1 A faxle #extra2"),
            arrayOf("#held",            ", M stand -60 0.6", ", M stand -60 0.6", ", M stand -60 1.2", ", M stand -60 1.2", ", M stand -60 1.2"),


            arrayOf("#forceraw",     "A stand 0 1", "A stand 0 1", "A stand 0 1",  "A stand 0 1",   "A stand 0 1"),
            arrayOf("#smallraw",     "A stand 0 0.6", "A stand 0 0.6", "A stand 0 0.6",  "A stand 0 0.6",   "A stand 0 0.6"),
            arrayOf("#raw",       "A stand 0 1",   "A stand 0 1",   "A stand 0 1",    "A stand 0 1",     "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D stand 0 0.5, E stand 0 0.5"),
            arrayOf("#stand",       "A stand 0 1",   "A stand 0 1",   "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D down 0 0.5, E down 0 0.5",   "A stand 0 1",     "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D stand 0 0.5, E stand 0 0.5"),
            arrayOf("#stand2",      "A stand 0 2",   "A stand 0 2",   "A stand 0 2, B stand 0 0.5, C stand 0 0.5, D down 0 0.5, E down 0 0.5",   "A ball 45 2",     "A ball 45 2, B fbend -80 0.5, C fbend -80 0.5, D fbend -10 0.5, E fbend -10 0.5"),
            // height multipliers for ped types
            arrayOf("#shrink",      "A stand 0 0.6", "A stand 0 0.6", "A stand 0 0.6", "A stand 0 0.6", "A stand 0 0.6, B stand 0 0, C stand 0 0, D stand 0 0, E stand 0 0"),
            arrayOf("#shrinkverb",      "A stand 0 0.5", "A stand 0 0.5", "A stand 0 0.5, B stand 0 0.5, C stand 0 0.5, D down 0 0.5, E down 0 0.5",   "A stand 0 0.5",     "A stand 0 0.5, B stand 0 0.5, C stand 0 0.5, D stand 0 0.5, E stand 0 0.5"),
            arrayOf("#shrinkverb2",      "A stand 0 0.3", "A stand 0 0.3", "A stand 0 0.3, B stand 0 0.5, C stand 0 0.5, D down 0 0.5, E down 0 0.5",   "A stand 0 0.3",     "A stand 0 0.3, B stand 0 0.5, C stand 0 0.5, D stand 0 0.5, E stand 0 0.5"),
            arrayOf("#gone",     "A stand 0 0", "A stand 0 0", "A stand 0 0, B stand 0 0.5, C stand 0 0.5, D down 0 0.5, E down 0 0.5",  "A stand 0 0",   "A stand 0 0, B stand 0 0.5, C stand 0 0.5, D stand 0 0.5, E stand 0 0.5"),
            arrayOf("#grow2",     "A ball 0 1.9", "A ball 0 1.9", "A stand 10 1.9, B fbend 20 0.5, C fbend 20 0.5, D walk5 0 0.5, E walk5 0 0.5", "A ball 45 1.9",   "A ball 45 1.9, B fbend -80 0.5, C fbend -80 0.5, D fbend -10 0.5, E fbend -10 0.5"),
            arrayOf("#grow4",     "A ball 0 4", "A ball 0 4", "A stand 10 4, B fbend 20 0.5, C fbend 20 0.5, D walk5 0 0.5, E walk5 0 0.5", "A ball 45 4",   "A ball 45 4, B fbend -80 0.5, C fbend -80 0.5, D fbend -10 0.5, E fbend -10 0.5"),
            arrayOf("#grow3",     "A ball 0 3", "A ball 0 3", "A stand 10 3, B fbend 20 0.5, C fbend 20 0.5, D walk5 0 0.5, E walk5 0 0.5", "A ball 45 3",   "A ball 45 3, B fbend -80 0.5, C fbend -80 0.5, D fbend -10 0.5, E fbend -10 0.5"),
            arrayOf("#standarm",  "A stand 0 1",   "A stand 0 1",   "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D down 0 0.5, E down 0 0.5", "A stand 0 1",   "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D hold -90 0.5, E hold -90 0.5"),
            arrayOf("#standup", "A stand 0 1", "A standup 0 1", "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D down 0 0.5, E down 0 0.5", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5"),
            arrayOf("#run",       "A run4 0 1", "A run6 0 1",   "A stand 0 1, B walk8 0 0.5, C walk4 0 0.5, D walk4 0 0.5, E walk2 0 0.5", "A stand 0 1",   "A stand 0 1, B run8 0 0.5, C run4 0 0.5, D run8 0 0.5, E run4 0 0.5"),
            arrayOf("#forcerun",       "A run4 0 1", "A run6 0 1",   "A stand 0 1, B run4 0 0.5, C run8 0 0.5, D walk1 0 0.5, E walk5 0 0.5", "A stand 0 1, B run8 0 0.5, C run4 0 0.5, D run8 0 0.5, E run4 0 0.5", "A stand 0 1, B run8 0 0.5, C run4 0 0.5, D run8 0 0.5, E run4 0 0.5"),
            arrayOf("#forcewalk",       "A walk6 0 1", "A walk1 0 1",   "A stand 0 1, B walk8 0 0.5, C walk4 0 0.5, D walk4 0 0.5, E walk2 0 0.5", "A stand 0 1, B walk4 0 0.5, C walk8 0 0.5, D walk4 0 0.5, E walk8 0 0.5", "A stand 0 1, B walk4 0 0.5, C walk8 0 0.5, D walk4 0 0.5, E walk8 0 0.5"),
            arrayOf("#holdempty",       "A hold 0 1",     "A hold 0 1", "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5"),
            arrayOf("#handsdown",       "A stand 0 1", "A handsdown 0 1", "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D down 0 0.5, E down 0 0.5", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D down 0 0.5, E down 0 0.5", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5"),
            arrayOf("#hold",        "A hold 0 1, M stand -60 0.6",      "A hold 0 1, M stand -60 0.6", "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5, M stand -60 1.2", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5, M stand -60 1.2", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5, M stand -60 1.2"),
            arrayOf("#holdgone",        "A hold 0 1, M stand -60 0.0",      "A hold 0 1, M stand -60 0.0", "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5, M stand -60 0.0", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5, M stand -60 0.0", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5, M stand -60 0.0"),
            arrayOf("#eat",        "A eat 0 1, M stand -60 0.2",      "A eat 0 1, M stand -60 0.2", "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D close 0 0.5, E close 0 0.5, M stand -60 0.5", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D close 0 0.5, E close 0 0.5, M stand -60 0.5", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D close 0 0.5, E close 0 0.5, M stand -60 0.5"),
            arrayOf("#eatbig",        "A eat 0 1, M stand -120 0.5",      "A eat 0 1, M stand -120 0.5", "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D close 0 0.5, E close 0 0.5, M stand -120 1.2", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D close 0 0.5, E close 0 0.5, M stand -120 1.2", "A standup 0 1, B stand 0 0.5, C stand 0 0.5, D close 0 0.5, E close 0 0.5, M stand -120 1.2"),
            arrayOf("#carry",       "A carry 0 1",   "A stand 0 1",   "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D ride 0 0.5, E ride 0 0.5",   "A stand 0 1",   "A stand 0 1, B stand 0 0.5, C stand 0 0.5, D stand 0 0.5, E stand 0 0.5"),
            arrayOf("#sit",       "A sit 0 1",     "A sit 0 1",     "A stand 0 1, B fbend 0 0.5, C fbend 0 0.5, D walk3 20 0.5, E walk3 10 0.5",    "A stand 45 1, B fbend -50 0.5, C fbend -40 0.5, D walk3 -20 0.5, E walk3 -30 0.5", "A stand 45 1, B fbend -50 0.5, C fbend -40 0.5, D walk3 -20 0.5, E walk3 -30 0.5"),
            arrayOf("#sitanchor", "A knee",   "A bmid", "B knee", "B knee", "B knee"),
            arrayOf("#rider",       ", M sit 70 0.7",     ", M ridesit 0 0.7", ", M sit 70 1.4",     ", M ridesit 0 0.7",   ", M ridesit 0 0.7"),
            arrayOf("#zrider", ", M stand 70 0.7, N fbend 0 0.5, O hold 0 0.5", ", M stand 0 0.7, N fbend 0 0.5, O hold -25 0.5", ", M stand 70 1.4, N fbend 0 0.5, O hold 0 0.5",     ", M stand 0 0.7, N fbend 0 0.5, O hold -25 0.5",    ", M stand 0 0.7, N fbend 0 0.5, O hold -25 0.5"),
            arrayOf("#vrider",
                ", M sit 50 0.7, N fbend -110 0.5, O hold -110 0.5",
                ", M sit 0 0.7, N fbend -110 0.5, O hold -90 0.5",
                       ", M sit 50 1.4, N fbend -110 0.5, O hold -100 0.5",
                ", M sit 0 0.7, N fbend -110 0.5, O hold -120 0.5",
                ", M sit 0 0.7, N fbend -110 0.5, O hold -120 0.5"),
            arrayOf("#grabempty",        "anchor #ffoot, A grab 0 1",   "anchor #ffoot, A grab 0 1",   "anchor #ffoot, A spinm45 0 1, B fbend 0 0.5, C bstraight 0 0.5, D hold 0 0.5, E hold 0 0.5",
                "anchor #ffoot, A grab 0 1, B fbend 0 0.5, C bstraight 0 0.5, D hold 0 0.5, E hold 0 0.5",
                "anchor #ffoot, A grab 0 1, B fbend 0 0.5, C bstraight 0 0.5, D hold 0 0.5, E hold 0 0.5"),
            arrayOf("#grabfull",        "anchor #ffoot, A grab 0 1, M stand -30 0.6",   "anchor #ffoot, A grab 0 1, M stand -30 0.6",   "anchor #ffoot, A spinm45 0 1, B fbend 0 0.5, C bstraight 0 0.5, D hold 0 0.5, E hold 0 0.5, M stand -30 1.2",
                "anchor #ffoot, A grab 0 1, B fbend 0 0.5, C bstraight 0 0.5, D hold 0 0.5, E hold 0 0.5, M stand -30 1.2",
                "anchor #ffoot, A grab 0 1, B fbend 0 0.5, C bstraight 0 0.5, D hold 0 0.5, E hold 0 0.5, M stand -30 1.2"),
            arrayOf("#armback",        "A armback 0 1, M stand -190 0.6",   "A armback 0 1, M stand -190 0.6",   "A stand 0 1, B walk6 0 0.5, C fstraight 0 0.5, D hold 0 0.5, E armback 0 0.5, M stand -190 1.2",
                "A standup 0 1, B walk6 0 0.5, C fstraight 0 0.5, D hold 0 0.5, E armback 0 0.5, M stand -190 1.2",
                "A standup 0 1, B walk6 0 0.5, C fstraight 0 0.5, D hold 0 0.5, E armback 0 0.5, M stand -190 1.2"),
            arrayOf("#armbackempty",        "A armback 0 1",   "A armback 0 1",   "A stand 0 1, B walk6 0 0.5, C fstraight 0 0.5, D hold 0 0.5, E armback 0 0.5",
                "A standup 0 1, B walk6 0 0.5, C fstraight 0 0.5, D hold 0 0.5, E armback 0 0.5",
                "A standup 0 1, B walk6 0 0.5, C fstraight 0 0.5, D hold 0 0.5, E armback 0 0.5"),
            arrayOf("#armforward",        "A armforward 0 1, M flyup -100 0.6",   "A armforward 0 1, M flyup -100 0.6",   "A stand 0 1, B walk6 0 0.5, C walk2 0 0.5, D hold 0 0.5, E armforward 0 0.5, M flyup -100 1.2",
                "A standup 0 1, B walk6 0 0.5, C walk2 0 0.5, D hold 0 0.5, E armforward 0 0.5, M flyup -100 1.2",
                "A standup 0 1, B walk6 0 0.5, C walk2 0 0.5, D hold 0 0.5, E armforward 0 0.5, M flyup -100 1.2"),
            arrayOf("#armforwardempty",        "A armforward 0 1",   "A armforward 0 1",   "A stand 0 1, B walk6 0 0.5, C walk2 0 0.5, D hold 0 0.5, E armforward 0 0.5",
                "A standup 0 1, B walk6 0 0.5, C walk2 0 0.5, D hold 0 0.5, E armforward 0 0.5",
                "A standup 0 1, B walk6 0 0.5, C walk2 0 0.5, D hold 0 0.5, E armforward 0 0.5"),
            arrayOf("#throwfollow",        "anchor #ffoot, A throwfollow 0 1",   "anchor #ffoot, A standup 0 1",
                "anchor #ffoot, A stand 0 1, B walk2 0 0.5, C walk6 0 0.5, D down 0 0.5, E hold 0 0.5",
                "anchor #ffoot, A standup 0 1, B walk2 0 0.5, C walk6 0 0.5, D down 0 0.5, E hold 0 0.5",
                "anchor #ffoot, A standup 0 1, B walk2 0 0.5, C walk6 0 0.5, D down 0 0.5, E hold 0 0.5"),
            arrayOf("#legback",        "A legback 0 1",   "A legback 0 1",   "anchor #ffoot, A stand 0 1, B legback 0 0.5, C stand 0 0.5, D down 0 0.5, E hold 0 0.5",
                "anchor #ffoot, A standup 0 1, B legback 0 0.5, C stand 0 0.5, D down 0 0.5, E hold 0 0.5",
                "anchor #ffoot, A standup 0 1, B legback 0 0.5, C stand 0 0.5, D down 0 0.5, E hold 0 0.5"),
            arrayOf("#legforward",        "A legforward 0 1",   "A legforward 0 1",   "anchor #ffoot, A stand 0 1, B kick 0 0.5, C stand 0 0.5, D ride 0 0.5, E ride 0 0.5",
                "anchor #ffoot, A standup 0 1, B kick 0 0.5, C stand 0 0.5, D ride 0 0.5, E ride 0 0.5",
                "anchor #ffoot, A standup 0 1, B kick 0 0.5, C stand 0 0.5, D ride 0 0.5, E ride 0 0.5"),
            arrayOf("#squat",        "A squat 0 1",   "A squat 0 1",   "anchor #ffoot, A stand 0 1, B squat 0 0.5, C squat 0 0.5, D walk5 0 0.5, E walk5 0 0.5",
                "anchor #ffoot, A standup 0 1, B squat 0 0.5, C squat 0 0.5, D walk5 0 0.5, E walk5 0 0.5",
                "anchor #ffoot, A standup 0 1, B squat 0 0.5, C squat 0 0.5, D walk5 0 0.5, E walk5 0 0.5"),
            arrayOf("#ssquat",        "A squat 0 0.5",   "A squat 0 0.5",   "A stand 0 0.5, B squat 0 0.5, C squat 0 0.5, D walk5 0 0.5, E walk5 0 0.5",   "A stand -10 0.5",    "A stand 0 0.5, B squat 0 0.5, C squat 0 0.5, D squat 0 0.5, E squat 0 0.5"),
            arrayOf("#block1",        "A block1 0 1",   "A block1 0 1",   "anchor #ffoot, A spin90 0 1, B jump 0 0.5, C jump 0 0.5, D up 0 0.5, E up 0 0.5",   "anchor #ffoot, A stand 0 1, B jump -90 0.5, C jump -90 0.5, D up -90 0.5, E up -90 0.5",   "anchor #ffoot, A stand 0 1, B jump -90 0.5, C jump -90 0.5, D up -90 0.5, E up -90 0.5"),
            arrayOf("#block2",        "A block2 0 1",   "A block2 0 1",   "A stand 0 1, B jump 0 0.5, C jump 2 0.5, D up 0 0.5, E up -10 0.5",   "A standup 0 1, B jump 0 0.5, C jump 0 0.5, D up 0 0.5, E up -10 0.5",   "A standup 0 1, B jump 0 0.5, C jump 0 0.5, D up 0 0.5, E up -10 0.5"),
            arrayOf("#sblock2",        "A block2 0 0.5",   "A block2 0 0.5",   "A stand 0 0.5, B jump 0 0.5, C jump 0 0.5, D up 0 0.5, E up 0 0.5",   "A stand 30 0.5",   "A stand 0 0.5, B jump 0 0.5, C jump 0 0.5, D jump 0 0.5, E jump 0 0.5"),
            arrayOf("#ground",        "A ground 0 1",   "A ground 0 1",   "A stand -60 1, B squat 60 0.5, C squat 60 0.5, D hold -30 0.5, E hold -30 0.5",
                "A standup -60 1, B squat 60 0.5, C squat 60 0.5, D hold -30 0.5, E hold -30 0.5",
                "A standup -60 1, B squat 60 0.5, C squat 60 0.5, D hold -30 0.5, E hold -30 0.5"),
            arrayOf("#kickout",        "A kickout 0 1",   "A kickout 0 1",   "A stand -60 1, B squat -30 0.5, C squat -40 0.5, D hold -30 0.5, E hold -30 0.5",
                "A standup -60 1, B squat -30 0.5, C squat -40 0.5, D hold -30 0.5, E hold -30 0.5",
                "A standup -60 1, B squat -30 0.5, C squat -40 0.5, D hold -30 0.5, E hold -30 0.5"),
            arrayOf("#pushup",       "A pushup 0 1",   "A stretch2 0 1",   "A stand -60 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5",   "A standup -60 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5",   "A standup -60 1, B stand 0 0.5, C stand 0 0.5, D hold 0 0.5, E hold 0 0.5"),
            arrayOf("#pushdown",        "A pushdown 0 1",   "A pushdown 0 1",   "A stand -80 1, B stand 0 0.5, C stand 0 0.5, D close 0 0.5, E close 0 0.5",   "A standup -70 1, B stand 0 0.5, C stand 0 0.5, D close 0 0.5, E close 0 0.5",   "A standup -70 1, B stand 0 0.5, C stand 0 0.5, D close 0 0.5, E close 0 0.5"),
            arrayOf("#flip",   "A flip5 0 1",   "A ball 225 1",   "A stand 180 1, B fbend 0 0.5, C fbend 0 0.5, D walk5 0 0.5, E walk5 0 0.5",   "A ball 180 1",   "A ball 180 1, B squat 0 0.5, C squat 0 0.5, D squat 0 0.5, E squat 0 0.5"),
            arrayOf("#swingforward",   "A forward 0 1, M swingforward 10 1",   "A forward 0 1, M swingforward 0 1",   "A forward 0 1, M stand 70 1, N fstraight -15 0.5, O close -20 0.5, P fstraight -10 0.5",
                "A forward 0 1, M sit 70 1, N fstraight -105 0.5, O walk1 -50 0.5, P fstraight -100 0.5, Q walk1 -25 0.5",
                "A forward 0 1, M sit 70 1, N fstraight -105 0.5, O walk1 -50 0.5, P fstraight -100 0.5, Q walk1 -25 0.5"),
            arrayOf("#swingf1",   "A f1 0 1, M swingforward 0 1",   "A f1 0 1, M swingforward 0 1",   "A f1 0 1, M stand 70 1, N fstraight -15 0.5, O close -20 0.5, P fstraight -10 0.5",
                "A f1 0 1, M sit 70 1, N fstraight -105 0.5, O walk1 -40 0.5, P fstraight -100 0.5, Q walk1 -20 0.5",
                "A f1 0 1, M sit 70 1, N fstraight -105 0.5, O walk1 -40 0.5, P fstraight -100 0.5, Q walk1 -20 0.5"),
            arrayOf("#swingback",   "A back 0 1, M swingback 0 1",   "A back 0 1, M swingback 0 1",   "A back 0 1, M stand 10 1, N fbend -10 0.5, O close -20 0.5, P fbend 0 0.5",
                "A back 0 1, M sit 10 1, N fbend -100 0.5, O walk1 -40 0.5, P fbend -90 0.5, Q walk1 -20 0.5",
                "A back 0 1, M sit 10 1, N fbend -100 0.5, O walk1 -40 0.5, P fbend -90 0.5, Q walk1 -20 0.5"),
            arrayOf("#swingb1",   "A b1 0 1, M swingback 0 1",   "A b1 0 1, M swingback 0 1",   "A b1 0 1, M stand 10 1, N fbend -10 0.5, O close -20 0.5, P fbend 0 0.5",
                "A b1 0 1, M sit 10 1, N fbend -100 0.5, O walk1 -40 0.5, P fbend -90 0.5, Q walk1 -20 0.5",
                "A b1 0 1, M sit 10 1, N fbend -100 0.5, O walk1 -40 0.5, P fbend -90 0.5, Q walk1 -20 0.5"),
        )
    }
}
