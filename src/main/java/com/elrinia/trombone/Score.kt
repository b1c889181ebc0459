/*
 * Loads one song's note data from a binary asset into parts and measures, then marks per-measure
 * key, time and solo highlighting from static per-song tables, and tracks which players and
 * substitute instruments are active. Construction reads songs[songnum] and builds a Part for each
 * named line, with instrument, volume and atb taken from part2instr. It then decodes every
 * measure's notes, remaps drum pitches and applies the song's highlight entries. During playback,
 * updateInstrs records the current measure. changePlayers and onLayoutChange schedule a switch by
 * setting changeMeasure, changeAlt and changeCount, and getPlayers later performs that switch and
 * sets changeMeasure back to -1. updateInstrs, getPlayers and changePlayers are synchronized on
 * this object and share these fields.
 */
package com.elrinia.trombone

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import com.badlogic.gdx.math.MathUtils
import java.io.DataInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * All file reading happens synchronously in init, so a Score is fully built, or left empty, when
 * the constructor returns.
 */
class Score(context: Context, val songnum: Int, val brick: Brick) {
    /**
     * Null until updateInstrs first runs; getPlayers compares its index and starttime against
     * changeMeasure.
     */
    var measureCue: MeasureCue? = null  // which measure we are currently playing
    /**
     * -1 means no change is pending; 0 is used to apply a change at the very first measure cue.
     */
    var changeMeasure = -1 // when changing player model, don't switch until we reach this measure
    var changeCount = 0    // how many players we will change to when we get to changeMeasure
    var changeAlt: String? = null  // what alternate instruments we will change to when we get to changeMeasure
    var minorize = false // make minor chords minor
    /**
     * Measures in file order; highlight ranges index this list by position, not by Measure's own
     * number.
     */
    val measures = ArrayList<Measure>()
    /**
     * Order must match the file's part list, because each measure refers to parts by a one-byte
     * index into this list; a created left snare is appended after all file parts so those indexes
     * stay valid.
     */
    val parts = ArrayList<Part>()
    var players: Players? = null
    /**
     * True when changePlayers already built the new Players, so getPlayers only has to clear the
     * pending change; false makes getPlayers build them at the switch point.
     */
    var playersCreated = false
    /**
     * Share of pointed players computed by updatePointedFraction; reset to 0 by clearPointed.
     */
    var pointedFraction = 0f
    /**
     * Keyed by the names in groupspecs; filled only after the notes have been read.
     */
    val groups = HashMap<String, Group>()
    var warptype = 0
    /**
     * Replaced by the type of a song's "speed" highlight; a song whose list has no such entry
     * keeps 2000.
     */
    var basespeed = 2000
    val TAG = "score"
    /**
     * Copied from changeCount at each measure while a change is pending.
     */
    var musicCount = 0
    /**
     * Set when the song's highlight list has an "is68" entry; isSlow is set the same way by an
     * "isslow" entry.
     */
    var is68 = false
    var isSlow = false

    /**
     * Returns the current Players, first performing any pending switch once playback has reached
     * it. The switch fires when the cue is past changeMeasure, or is on that measure and its start
     * time is earlier than time. Example: changeMeasure 6, a cue with index 6 starting at 1000 and
     * time 1200 trigger the switch. If changePlayers already built the new Players, only the
     * pending marker is cleared; otherwise new Players are built here from the old model and size
     * with changeAlt and changeCount.
     */
    @Synchronized fun getPlayers(time: Long) : Players? {
        // With no cue yet or nothing pending, the current players are returned unchanged.
        if (measureCue == null || changeMeasure == -1) return players
        if (measureCue!!.index > changeMeasure ||
            measureCue!!.index == changeMeasure && measureCue!!.starttime < time) {
            // time to change players
            Log.e(TAG, String.format("Change players cm=%d ind=%d", changeMeasure, measureCue!!.index))
            // Needs a non-null players, since the model, width and height are copied from it.
            if (!playersCreated)players = Players(
                players!!.model, players!!.width, players!!.height,
                changeAlt, changeCount)
            // Clearing this also stops updateInstrs from reapplying the alternate instruments at
            // each measure.
            changeMeasure = -1
        }
        return players
    }

    fun setMinor(minor: Boolean) {
        minorize = minor
    }

    fun setWarpType(type: Int) {
        warptype = type
    }

    /**
     * Rebuilds Players for a new model or view size. On the first call it adopts the model's alt
     * and count and schedules them for measure 0, so the next updateInstrs applies the matching
     * instruments. Later calls keep the current alt and count. The pointed state is dropped
     * because it belonged to the replaced players.
     */
    fun onLayoutChange(model: GeoViewModel, width: Float, height: Float) {
        // move or resize the players
        if (players == null) {
            players = Players(model, width, height, model.playerAlt, model.playerCount)
            changeCount = model.playerCount
            changeAlt = model.playerAlt
            changeMeasure = 0
        } else {
            players = Players(model, width, height, players!!.alt, players!!.count)
        }
        clearPointed()
    }

    /**
     * Resets every part's pointed flag together with the fraction so the two stay consistent.
     */
    fun clearPointed() {
        for (p in parts) {
            p.isPointed = false
        }
        pointedFraction = 0f
    }

    /**
     * Copies each player's pointed state onto its part and returns the share of pointed players. A
     * player with pointMasters updates its part only when that part is "snarer", and it is never
     * counted. Example: 24 players, 6 of them pointed and none with masters, give 6 / 20 = 0.3.
     * Requires players to be set.
     */
    fun updatePointedFraction() : Float {
        var ptct = 0;
        val sptrs = players!!.players
        for (sptr in sptrs) {
            if (sptr.pointMasters.size == 0 || sptr.part.name == "snarer")
                sptr.part.isPointed = sptr.isPointed()
            if (sptr.pointMasters.size == 0 && sptr.isPointed()) ptct++
        }
        pointedFraction = ptct.toFloat() / (sptrs.size - 4f)  // -4 to eliminate sn*, bd, & cym
        return pointedFraction
    }

    /**
     * Called at each new measure with its index and start time, and stores the cue that getPlayers
     * checks. While a change is pending it sets musicCount and maps changeAlt to alto, tenor and
     * bass instrument names. Eight of the listed values use one name for all three voices,
     * "clarinet" and "oboe" use a different lower voice, and null or any unlisted value passes
     * empty names. This repeats at every measure until getPlayers clears changeMeasure.
     */
    @Synchronized fun updateInstrs(measure: Int, starttime: Long) {
        measureCue = MeasureCue(measure, starttime)
        if (changeMeasure != -1) {
            // music interface is changing to the values set in changePlayers().
            musicCount = changeCount
            if (changeAlt == null) {
                setAltInstrs(brick, "", "", "")
            } else if (changeAlt == "dog") {
                setAltInstrs(brick, "dog", "dog", "dog")
            } else if (changeAlt == "car") {
                setAltInstrs(brick, "car", "car", "car")
            } else if (changeAlt == "clarinet") {
                setAltInstrs(brick, "clarinet", "bclarinet", "bclarinet")
            } else if (changeAlt == "flute") {
                setAltInstrs(brick, "flute", "flute", "flute")
            } else if (changeAlt == "trumpet") {
                setAltInstrs(brick, "trumpet", "trumpet", "trumpet")
            } else if (changeAlt == "trombone") {
                setAltInstrs(brick, "trombone", "trombone", "trombone")
            } else if (changeAlt == "oboe") {
                setAltInstrs(brick, "oboe", "bassoon", "bassoon")
            } else if (changeAlt == "sax") {
                setAltInstrs(brick, "saxophone", "saxophone", "saxophone")
            } else if (changeAlt == "horn") {
                setAltInstrs(brick, "horn", "horn", "horn")
            } else if (changeAlt == "tuba") {
                setAltInstrs(brick, "tuba", "tuba", "tuba")
            } else {
                setAltInstrs(brick, "", "", "")
            }
        }
    }

    /**
     * Requests a switch to count players using alt. Before any measure cue, the new Players are
     * built at once and the switch is marked for measure 0. During a song, the switch waits for
     * the measure after the current one, and the Players are built now only if the model is not
     * playing; otherwise getPlayers builds them at that measure. Example: a cue index of 5 while
     * playing gives changeMeasure 6 and playersCreated false. Does nothing when no Players exist
     * yet.
     */
    @Synchronized fun changePlayers(alt: String, count: Int) {
        if (players == null) return
        val model = players!!.model
        if (measureCue == null) {
            changeMeasure = 0
            players = Players(model, players!!.width, players!!.height, alt, count)
            playersCreated = true;
        } else {
            if (model.playing()) {
                playersCreated = false
            } else {
                players = Players(model, players!!.width, players!!.height, alt, count)
                playersCreated = true;
            }
            changeMeasure = measureCue!!.index + 1
        }
        changeAlt = alt
        changeCount = count
    }

    /**
     * Linear search by name that returns the first match, or null when no part has that name.
     */
    fun getPart(name: String) : Part? {
        for (tpart in parts) {
            if (tpart.name == name) return tpart
        }
        return null
    }

    /**
     * Looks up each of the three instruments once, then sets altinstr on every part according to
     * its atb class. Parts whose atb is none of "a", "t" or "b" keep their current altinstr. When
     * the alto choice is "trumpet", the five listed alto parts get "strumpet" instead of the plain
     * trumpet.
     */
    fun setAltInstrs(brick: Brick, alto: String, tenor: String, bass: String) {
        // change the instruments sampled by the players; this is not itself synchronized
        val alt = brick.getInstrument(alto)
        val ten = brick.getInstrument(tenor)
        val bas = brick.getInstrument(bass)
        for (part in parts) {
            if (part.atb == "a") {
                val name = part.name;
                if (alto == "trumpet" &&
                    (name == "scor" || name == "clar1" || name == "oboe1" || name == "flute1" || name == "picc"))
                    part.altinstr = brick.getInstrument("strumpet") else part.altinstr = alt
            } else if (part.atb == "t") {
                part.altinstr = ten
            } else if (part.atb == "b") {
                part.altinstr = bas
            }
        }
    }

    /**
     * A name listed in part2instr gets its instrument, volume and atb from the table. Any other
     * name is marked silent and receives none of them. Every part is appended, so its index in
     * parts matches its position in the file.
     */
    fun addPart(brick: Brick, part: Part) {
        if (part2instr.containsKey(part.name)) {
            part.instrument = brick.getInstrument(part2instr[part.name]!!.first)
            part.setVolume(part2instr[part.name]!!.second)
            part.atb = part2instr[part.name]!!.third
            Log.i(TAG, String.format("Part -- %s", part.name))
        } else {
            part.silent = true
        }
        parts.add(part)
    }

    init {
        // return@run leaves only this block, so a missing or unreadable asset yields a Score with
        // no parts, measures or groups, the default speed and unset flags.
        run {
            // A songnum outside the songs array throws here.
            val spec = songs[songnum]
            // The asset path is built from the song's prefix, under DATA and with the .score
            // extension.
            val fname = "DATA/" + spec.prefix + ".score"
            var s: InputStream? = null
            try {
                s = context.assets.open(fname, AssetManager.ACCESS_BUFFER)
            } catch (e: FileNotFoundException) {
                Log.e(TAG, "File not found: $fname")
            } catch (e: IOException) {
                Log.e(TAG, "IO exception")
            }
            if (s == null) return@run
            val str = DataInputStream(s)

            // Layout, big-endian: an unsigned short part count followed by that many names. Then
            // comes an unsigned short measure count. Each measure has an unsigned short number and
            // part count. Each part has a one-byte part index and a one-byte note count. Each note
            // has start and length as unsigned shorts, then midi, articulation and velocity bytes.
            var n = str.readUnsignedShort()
            // Tracks the left snare so that a missing one can be created below and attached to
            // each measure.
            var snelPart: Part? = null
            var i = 0
            while (i < n) {
                val name = IOUtil.readString(str)
                // Make Part's without instruments except for those specifed in part2instr
                var part = Part(name)
                addPart(brick, part)
                if (part.name == "snarel") snelPart = part
                i++
            }

            // add a left snare part when the score only has a right one
            val snr = getPart("snarer")
            // Runs only when the file names "snarer" but not "snarel"; the new part copies the
            // right snare's silent flag.
            if (snr != null && snelPart == null) {
                snelPart = Part("snarel")
                snelPart.silent = snr.silent
                addPart(brick, snelPart)
            }

            i = 0
            // n is reused, now as the measure count.
            n = str.readUnsignedShort()
            while (i < n) {
                val measureNumber = str.readUnsignedShort()
                val measure = Measure(measureNumber)
                measures.add(measure)
                val nparts = str.readUnsignedShort()
                var snarerPart: MeasurePart? = null
                var snelMPart: MeasurePart? = null
                for (j in 0 until nparts) {
                    // An index into parts in file order; a value past the end of the list throws.
                    val partindex = str.readUnsignedByte()
                    val part = parts[partindex]
                    val mpart = MeasurePart(part)
                    if (part.name == "snarer") snarerPart = mpart
                    if (part.name == "snarel") snelMPart = mpart
                    measure.parts.add(mpart)
                    val nnotes = str.readUnsignedByte()
                    for (k in 0 until nnotes) {
                        val start = str.readUnsignedShort()
                        val length = str.readUnsignedShort()
                        var midi = str.readUnsignedByte()
                        val articulation = str.readUnsignedByte()
                        val velocity = str.readUnsignedByte()
                        // Drum parts have their pitch byte replaced by a small code chosen from
                        // pitch, velocity and length, while other parts keep the stored pitch. For
                        // a snare, zero length gives 1. Pitch 76 or 72 gives 3 at velocity 2, 5 at
                        // velocity 6 and 2 otherwise. Pitch 74 gives 1, and any other pitch gives
                        // 4.
                        if (part.name == "snarer" || part.name == "snarel") {
                            if (length != 0) {
                                midi = if (midi == 76 || midi == 72) {
                                    if (velocity == 2) 3 else if (velocity == 6) 5 else 2
                                } else if (midi == 74) {
                                    1
                                } else {
                                    4
                                }
                            } else {
                                midi = 1
                            }
                        } else if (part.name == "bdrum") {
                            midi = 6
                        } else if (part.name == "cym") {
                            midi = if (velocity == 2) {
                                if (length <= 32) 12 else 10
                            } else {
                                if (length <= 32) 7 else 8
                            }
                        }
                        // A note ending past 96 only logs an error and is still added below.
                        // Example: start 80 with length 24 ends at 104.
                        if (start + length > 96) {
                            if (midi == -1) continue
                            Log.e(TAG, "Note outside of measure. Look at errors shown by extract_score.pl")
                        }
                        // For drum parts the Note holds the remapped code, not the file's pitch.
                        val note = Note(start, length, midi, articulation, velocity)
                        mpart.notes.add(note)
                    }
                }
                // Gives each measure that has right-snare notes a left-snare entry, empty when the
                // file had none. snelPart is non-null here, because a "snarer" part guarantees
                // that one was read or created above.
                if (snelMPart == null && snarerPart != null) {
                    snelMPart = MeasurePart(snelPart as Part)
                    measure.parts.add(snelMPart)
                }
                // Links this measure's right snare, if it has one, to its left partner.
                if (snelMPart != null) snarerPart?.other = snelMPart
                i++
            }
            str.close()
            // Groups are built only after parts exist, and each Group is given this Score.
            for (gs in groupspecs) {
                val group = Group(this, gs.first, gs.second)
                groups.put(gs.first, group)
            }
            // Applies the song's highlight entries in table order, so a later entry overwrites an
            // earlier one for the same measure and part. "speed" only sets basespeed and "isslow"
            // only sets isSlow. Every other group, including "is68", goes on to mark a measure
            // range.
            for (spc in spec.highlights) {
                if (spc.group == "speed") {
                    basespeed = spc.type
                } else {
                    // "is68" sets the song flag and then also falls through to the range marking
                    // below, which sets is68 on each measure in range.
                    if (spc.group == "is68")
                        is68 = true
                    if (spc.group == "isslow")
                        isSlow = true
                    else {
                        val group = groups[spc.group]
                        // MathUtils.floor gives the whole measure index, and the remainder is the
                        // position within that measure.
                        val mfirst = MathUtils.floor(spc.start)
                        var mlast = MathUtils.floor(spc.end)
                        val ffirst = spc.start - mfirst  // position within measure 0->1
                        var flast = spc.end - mlast  // position within measure 0->1
                        // An end exactly on a measure boundary stops at the end of the previous
                        // measure. Example: start 0 and end 17 give measures 0 through 16, with
                        // ffirst 0 and flast 1. An end of 39.166 gives measure 39 with flast of
                        // about 0.166.
                        if (flast == 0f) {
                            flast = 1f // end of prior measure
                            mlast -= 1
                        }
                        // A range that ends before its start measure is skipped, and a range
                        // running past the loaded measures is cut at measures.size.
                        if (mfirst <= mlast) {
                            var mno = mfirst
                            while (mno < measures.size) {
                                val measure = measures[mno]
                                // Each measure in range takes spc.type as its key value.
                                if (spc.group == "keybase") {
                                    measure.keybase = spc.type
                                } else if (spc.group == "is68") {
                                    measure.is68 = true;
                                } else if (spc.group[0] == '*') {
                                    // a solo for a particular instrument
                                    val name = spc.group.removeRange(0, 1)
                                    // Measures that lack the named part are passed over.
                                    val mpart = measure.getMeasurePart(name)
                                    if (mpart != null) {
                                        // Only the first and last measures of the range get
                                        // partial bounds; middle measures span the whole measure,
                                        // from 0 to 1.
                                        if (mno == mfirst)
                                            mpart.solofrom = ffirst
                                        else
                                            mpart.solofrom = 0f
                                        if (mno == mlast)
                                            mpart.soloto = flast
                                        else
                                            mpart.soloto = 1f
                                        mpart.highlight = spc.type
                                    }
                                } else {
                                    // For a named group, the group must be present in groups or
                                    // this throws. Members missing from the measure are skipped.
                                    // Each group name listed below sets a fixed volume boost on
                                    // its members, for example 3 for "counter" and 1.5 for
                                    // "ecsolo1", and other groups leave vboost untouched. spc.type
                                    // is not used on this path.
                                    val members = group!!.members
                                    for (mname in members) {
                                        val mpart = measure.getMeasurePart(mname)
                                        if (mpart == null) continue
                                        if (group.name == "fanfare" || group.name == "fanfare2")
                                            mpart.vboost = 2.5f
                                        else if (group.name == "ecsolo1")
                                            mpart.vboost = 1.5f
                                        else if (group.name == "ecsolo2")
                                            mpart.vboost = 2f
                                        else if (group.name == "wtohorn")
                                            mpart.vboost = 2.5f
                                        else if (group.name == "cellobassoon")
                                            mpart.vboost = 1.5f
                                        else if (group.name == "dsolo")
                                            mpart.vboost = 2f
                                        else if (group.name == "tbump")
                                            mpart.vboost = 2f
                                        else if (group.name == "counter" || group.name == "fanfare3" || group.name == "fanfare4")
                                            mpart.vboost = 3f
                                        else if (group.name == "counter2")
                                            mpart.vboost = 2f
                                    }
                                }
                                // Checked after the measure has been processed, so the last
                                // measure of the range is included.
                                if (mno == mlast) break
                                mno++
                            }
                        }
                    }
                }
            }
            Log.w(TAG, String.format("Song %s loaded", spec.prefix))
        }
    }

    /**
     * Static tables shared by every Score: part names mapped to instrument settings, named part
     * groups, and each song's highlight list.
     */
    companion object {
        // mapping part names to desired (instrument, volume, atb) triplets
        // atb is "alto", "tenor", "bass", or "" (other)
        val part2instr = mapOf(
            "picc" to Triple("flute", 2f, "a"),
            "flute" to Triple("flute", 2f, "a"),
            "flute1" to Triple("flute", 1.5f, "a"),
            "flute2" to Triple("flute", 1.0f, "a"),
            "oboe1" to Triple("oboe", 1.5f, "a"),
            "oboe2" to Triple("oboe", 1.0f, "a"),
            "clar1" to Triple("clarinet", 1.5f, "a"),
            "clar2" to Triple("clarinet", 1f, "a"),
            "clar3" to Triple("clarinet", 1f, "a"),
            "bassclar" to Triple("bclarinet", 2f, "b"),
            "bassoon1" to Triple("bassoon", 2.5f, "b"),
            "bassoon2" to Triple("bassoon", 1.5f, "b"),
            "ssax" to Triple("saxophone", 1.0f, "a"),
            "asax1" to Triple("saxophone", 1.0f, "a"),
            "asax2" to Triple("saxophone", 1.0f, "a"),
            "tsax" to Triple("saxophone", 1.5f, "t"),
            "bsax" to Triple("saxophone", 2.0f, "b"),
            "scor" to Triple("strumpet", 2.0f, "a"),
            "cor1" to Triple("trumpet", 2.0f, "a"),
            "cor2" to Triple("trumpet", 2.0f, "a"),
            "cor3" to Triple("trumpet", 2.0f, "a"),
            "horn1" to Triple("horn", 2.5f, "a"),
            "horn2" to Triple("horn", 2.2f, "a"),
            "horn3" to Triple("horn", 2.2f, "a"),
            "horn4" to Triple("horn", 2.2f, "a"),
            "trom1" to Triple("trombone", 2.5f, "t"),
            "trom2" to Triple("trombone", 1.5f, "t"),
            "basstrom" to Triple("trombone", 1.5f, "t"),
            "euph" to Triple("tuba", 3f, "t"), // really euphonium
            "tuba" to Triple("tuba", 6f, "b"),
            "tuba1" to Triple("tuba", 5f, "b"),
            "tuba2" to Triple("tuba", 4f, "b"),
            "snarer" to Triple("drum", 4f, ""),
            "snarel" to Triple("drum", 4f, ""),
            "bdrum" to Triple("drum", 4f, ""),
            "cym" to Triple("drum", 3f, ""),
             )
        /**
         * Each pair gives a group name and the part names it covers. Highlight entries refer to
         * groups by these names, and a member that a measure lacks is skipped. Only groups named
         * in init's vboost chain change volume; the rest exist as lookup targets.
         */
        val groupspecs = arrayOf(
            Pair("all", arrayOf("trom1", "trom2", "basstrom", "tuba1", "tuba2", "euph",
                "bsax", "bassoon1", "bassoon2", "bassclar",
                "picc", "flute1", "flute2",
                "clar1", "clar2", "clar3",
                "oboe1", "oboe2",
                "scor", "cor1", "cor2", "cor3",
                "asax1", "asax2",
                "horn1", "horn2", "horn3", "horn4")),
            Pair("trom", arrayOf("trom1", "trom2", "basstrom")),
            Pair("tromplus", arrayOf("trom1", "trom2", "basstrom", "cor1", "tsax", "bassclar")),
            Pair("tromplus2",
                arrayOf("trom1", "trom2", "basstrom", "bsax", "tsax", "bassclar",
                    "bassoon1", "bassoon2", "euph")),
            Pair("tromeuph",
                arrayOf("trom1", "trom2", "basstrom", "euph")),
            Pair("low",
                arrayOf("trom1", "trom2", "basstrom", "tuba1", "tuba2", "euph",
                    "bsax", "bassoon1", "bassoon2", "bassclar")),
            Pair("low2",
                arrayOf(
                    "tuba1", "tuba2", "euph",
                    "bsax",
                    "bassoon1", "bassoon2", "bassclar", "tsax")),
            Pair("low3",
                arrayOf(
                    "tuba1", "tuba2", "euph",
                    "bsax",
                    "bassclar", "tsax")),
            Pair("flute", arrayOf("picc", "flute1", "flute2")),
            Pair("oboe", arrayOf("oboe1", "oboe2")),
            Pair("high",
                arrayOf("picc", "flute1", "flute2",
                    "clar1", "clar2", "clar3",
                    "oboe1", "oboe2")),
            Pair("mosthigh2",
                arrayOf("picc", "flute1", "flute2",
                    "clar1", "clar2", "clar3",
                    "oboe1", "oboe2",
                    "scor", "cor1",
                    "asax1", "asax2", "tsax")),
            Pair("mosthigh2b",
                arrayOf("picc", "flute1", "flute2",
                    "clar1", "clar2", "clar3",
                    "oboe1", "oboe2",
                    "scor", "cor1",
                    "asax1", "asax2")),
            Pair("mosthigh3",
                arrayOf("picc", "flute1", "flute2",
                    "clar1", "clar2", "clar3",
                    "oboe1", "oboe2",
                    "scor",
                    "asax1", "asax2")),
            Pair("allhigh",
                arrayOf("picc", "flute1", "flute2",
                    "clar1", "clar2", "clar3",
                    "oboe1", "oboe2",
                    "scor", "cor1", "cor2", "cor3",
                    "asax1", "asax2")),
            Pair("mosthigh",
                arrayOf("picc", "flute1", "flute2",
                    "clar1", "clar2", "clar3",
                    "oboe1", "oboe2",
                    "scor", "cor1", "cor2", "cor3")),
            Pair("fanfare",
                arrayOf("cor1", "cor2", "cor3")),
            Pair("fanfare2",
                arrayOf("scor", "cor1", "cor2", "cor3")),
            Pair("fanfare3",
                arrayOf("horn1", "horn2", "clar3")),
            Pair("fanfare4",
                arrayOf("scor", "cor1", "horn1", "horn2", "horn3", "horn4")),
            Pair("ecsolo1",
                arrayOf("tsax", "euph", "bassoon1")),
            Pair("ecsolo2",
                arrayOf("euph", "bassoon1")),
            Pair("cello", arrayOf("trom2", "euph", "bassclar")),
            Pair("cellobassoon", arrayOf("trom2", "euph", "bassclar", "bassoon1", "bassoon2")),
            Pair("wtohorn", arrayOf("horn1", "horn2")),
            Pair("tbump", arrayOf("scor", "cor1", "cor2", "cor3")),
            Pair("dsolo", arrayOf("snarer", "snarel", "cym")),
            Pair("counter", arrayOf("trom1", "euph", "tsax")),
            Pair("counter2", arrayOf("trom1", "euph", "trom2")),
            Pair("cor", arrayOf("scor", "cor1", "cor2", "cor3")),
            Pair("scor", arrayOf("scor")),
            Pair("asax", arrayOf("asax1", "asax2")),
            Pair("lowww", arrayOf("bassoon1", "bassoon2", "bassclar")),
            Pair("horn", arrayOf("horn1", "horn2", "horn3", "horn4")),
            Pair("asax2", arrayOf("asax2")),
            Pair("tsax", arrayOf("tsax")),
            Pair("otenor", arrayOf("tsax", "euph")),
            Pair("odd1",
                arrayOf("picc", "flute1", "flute2", "clar1", "clar2", "clar3", "scor", "cor1",
                    "asax1", "asax2", "tsax", "euph")),
            Pair("odd2",
                arrayOf( "cor1", "tuba1", "tuba2", "bclar", "oboe1", "oboe2",
                    "trom1", "trom2", "basstrom")),
            Pair("mid",
                arrayOf("clar1", "clar2", "clar3",
                    "asax1", "asax2",
                    "scor", "cor1", "tsax", "euph")),
            Pair("odd3",
                arrayOf("trom1", "trom2", "basstrom", "euph",
                    "clar1", "clar2", "clar3",
                    "scor", "cor1",
                    "asax1", "asax2",
                    "tsax"))
        )

        // highspecs define the range they cover, and also the speed;
        // range is floating point, in measures.
        val WTOhighspecs = arrayOf(
            Highspec(1580, "speed", 0f, 252f),
            Highspec(4, "keybase", 0f, 252f),
            Highspec(1, "cellobassoon", 50f, 57.25f), // during Cello/bassoon solo
            Highspec(1, "wtohorn", 50f, 57.25f),
            Highspec(1, "cellobassoon", 118f, 125.25f), // during Cello/bassoon solo
            Highspec(1, "wtohorn", 118f, 125.25f),
            // the following highlight the melody, and are totally empirical:
            Highspec(1, "*scor", 0f, 17f),
            Highspec(2, "*horn1", 0f, 17f),
            Highspec(1, "*clar1", 17f, 33.75f),
            Highspec(1, "*picc", 25f, 33.75f),
            Highspec(1, "*oboe1", 33.75f, 49.25f),
            Highspec(1, "*horn1",  49.25f, 57.25f ),
            Highspec(2, "*bassoon1", 49.25f, 57.25f),
            Highspec(1, "*clar1", 57.75f, 65.75f ),
            Highspec(1, "*flute1", 65.75f, 81.5f),
            Highspec(1, "*clar1", 81.5f, 101.125f),
            Highspec(2, "*tuba1", 82f, 101.25f),
            Highspec(1, "*flute1", 101.25f, 109.25f),
            Highspec(1, "*oboe1", 109f, 117.25f),
            Highspec(1, "*horn1", 117.25f, 125.25f),
            Highspec(2, "*bassoon1", 117.25f, 125.25f),
            Highspec(1, "*clar1", 125.75f, 158f),
            Highspec(2, "*trom1", 133f, 141f),
            Highspec(2, "*tuba1", 141f, 152f),
            Highspec(2, "*scor", 145f, 152f),
            Highspec(1, "*clar1", 158f, 165f),
            Highspec(1, "*picc", 157.75f, 165f),
            Highspec(1, "*clar1", 165f, 171.25f),
            Highspec(2, "*tuba1", 167f, 171.25f),
            Highspec(1, "*picc", 171f, 179.25f),
            Highspec(2, "*tuba1", 175f, 179.25f),
            Highspec(1, "*clar1", 179f, 190f),
            Highspec(2, "*tuba1", 181f, 190f),
            Highspec(3, "*horn1", 185.75f, 190f)
        )
        /**
         * Each entry is read in init through its type, group, start and end fields. "speed" feeds
         * basespeed, "keybase" sets a per-measure key value, a name starting with '*' marks one
         * part's solo using the type as its highlight, and a plain group name applies volume
         * boosts.
         */
        val EChighspecs = arrayOf(
            Highspec(1900, "speed", 0f, 138f),
            Highspec(10, "keybase", 0f, 49f),
            Highspec(0, "is68", 0f, 49f),
            Highspec(3, "keybase", 50f, 74f),
            Highspec(1, "ecsolo1", 4f, 12f),
            Highspec(1, "ecsolo2", 36f, 50f),
            Highspec(1, "*scor", 0f, 19.75f),
            Highspec(3, "*bassoon1", 4f, 12f),
            Highspec(1, "*clar1", 19.75f, 36f),
            Highspec(2, "*tuba1", 0f, 4f),
            Highspec(2, "*tuba1", 12f, 36f),
            Highspec(1, "*flute1", 36f, 50f),
            Highspec(2, "*bassoon1", 36f, 50f),
            // final section
            Highspec(1, "*scor", 50f, 56.5f),
            Highspec(2, "*tuba1", 50f, 74f),
            Highspec(1, "*picc", 56.5f, 74f)
        )
        /**
         * Begins with "isslow", which only sets the song's slow flag; its range is not used.
         */
        val EThighspecs = arrayOf(
            Highspec(0, "isslow", 1f, 130f),
            Highspec(2850, "speed", 0f, 87f),
            Highspec(0, "keybase", 1f, 35f),
            Highspec(5, "keybase", 36f, 51f),
            Highspec(0, "keybase", 52f, 72f),
            Highspec(1, "*clar1", 0f, 1f),
            Highspec(2, "*scor", 1f, 2f),
            Highspec(3, "*tuba1", 2f, 3.25f),
            Highspec(2, "*clar1", 3.5f, 4f),
            Highspec(3, "*tuba1", 3.5f, 4f),
            Highspec(1, "*scor", 3.5f, 19.5f),
            Highspec(2, "*clar1", 5.5f, 19.5f),
            Highspec(3, "*tuba1", 11f, 12.25f),
            Highspec(3, "*tuba1", 16f, 20f),
            Highspec(2, "*oboe1", 19.5f, 36f),
            Highspec(1, "*trom1", 19.5f, 36f),
            Highspec(3, "*picc", 26f, 28f),
            Highspec(3, "*picc", 31f, 36f),
            Highspec(1, "*scor", 36f, 52f),
            Highspec(1, "*clar1", 36f, 52f),
            Highspec(1, "*picc", 36f, 52f),
            Highspec(3, "*tuba1", 49f, 50f),
            Highspec(1, "*scor", 52f, 56f),
            Highspec(1, "*clar1", 52f, 56f),
            Highspec(3, "*bassoon1", 56f, 64f),
            Highspec(1, "*scor", 56f, 58f),
            Highspec(2, "*clar1", 56f, 58f),
            Highspec(1, "*trom1", 58f, 60f),
            Highspec(2, "*picc", 58f, 60f),
            Highspec(1, "*cor1", 60f, 62f),
            Highspec(2, "*oboe1", 60f, 62f),
            Highspec(1, "*scor", 62f, 72f),
            Highspec(2, "*clar1", 62f, 72f),
            Highspec(3, "*tuba1", 68f, 72f)
        )
        /**
         * Includes a "*cym" entry, so the cymbal part can carry a solo highlight like any melodic
         * part.
         */
        val SSFhighspecs = arrayOf(
            Highspec(1975, "speed", 0f, 87f),
            Highspec(3, "keybase", 1f, 36f),
            Highspec(8, "keybase", 37f, 124f),
            Highspec(1, "*scor", 0f, 11.5f),
            Highspec(2, "*tuba1", 4f, 11.5f),
            Highspec(1, "*picc", 11.5f, 19.5f),
            Highspec(2, "*tuba1", 14f, 16f),
            Highspec(2, "*tuba1", 18f, 19.5f),
            Highspec(1, "*trom1", 19.5f, 35.5f),
            Highspec(2, "*flute1", 19.5f, 35.5f),
            Highspec(1, "*clar1", 35.5f, 67.5f),
            Highspec(2, "*tuba1", 35.5f, 67.5f),
            Highspec(1, "*trom1", 67.5f, 75.5f),
            Highspec(2, "*scor", 67.5f, 75.5f),
            Highspec(3, "*cym", 76f, 90f),
            Highspec(1, "*clar1", 75.5f, 92f),
            Highspec(2, "*tuba1", 75.5f, 92f),
            Highspec(1, "*scor", 92f, 124f),
            Highspec(2, "*trom1", 92f, 124f),
            Highspec(3, "*picc", 92f, 124f)
        )
        /**
         * Its group entries "fanfare2", "counter", "tbump", "dsolo" and "counter2" set vboosts of
         * 2.5, 3, 2, 2 and 2 on their members over their ranges.
         */
        val LOhighspecs = arrayOf(
            Highspec(0, "is68", 1f, 130f),
            Highspec(1950, "speed", 0f, 87f),
            Highspec(8, "keybase", 0f, 39f),
            Highspec(1, "keybase", 40f, 130f),
            // fanfare at start
            Highspec(3, "fanfare2", 0f, 2.5f),
            Highspec(3, "counter", 43f, 75f),
            Highspec(3, "tbump", 97f, 130f),
            Highspec(3, "dsolo", 92f, 95f),
            // trombone intro
            Highspec(1, "*trom1", 0f, 8f),
            Highspec(2, "*scor", 0f, 7.5f),
            Highspec(2, "*picc", 7.5f, 23f),
            Highspec(1, "*trom1", 8f, 24f),
            Highspec(1, "*scor", 23f, 39.166f),
            Highspec(2, "*trom1", 24f, 40f),
            Highspec(3, "*snarel", 32f, 38.33f),
            Highspec(3, "*snarer", 32f, 38.33f),
            // more melody
            Highspec(1, "*picc", 39.1666f, 55.5f),
            Highspec(1, "*scor", 55.5f, 72f),
            Highspec(2, "*trom1", 40f, 71.5f),
            Highspec(3, "*clar1", 70f, 71.5f),
            Highspec(1, "*tuba1", 71.5f, 79.5f),
            Highspec(1, "*scor", 79.5f, 92.5f),
            Highspec(2, "*trom1", 79.5f, 92.5f),
            Highspec(3, "*cym", 81f, 91f),
            // snare solo
            Highspec(3, "*cym", 92f, 95.5f),
            Highspec(1, "*snarel", 92f, 95.166f),
            Highspec(1, "*snarer", 92f, 95.166f),
            // final melody
            Highspec(1, "counter2", 95.333f, 130.5f),
            Highspec(1, "*scor", 95.333f, 130.5f),
            Highspec(2, "*trom1", 95.333f, 130.5f),
            Highspec(3, "*clar1", 95.333f, 130.5f),
            Highspec(1, "*cor1", 119.333f, 130.5f)
        )
        /**
         * The closing "fanfare" entry boosts cor1 through cor3 by 2.5 over its range.
         */
        val THhighspecs = arrayOf(
            Highspec(1900, "speed", 0f, 36f),
            Highspec(5, "keybase", 0f, 68f),
            Highspec(10, "keybase", 68f, 115f),
            Highspec(1, "*scor", 0f, 4f),
            Highspec(2, "*tuba1", 0f, 4f),
            Highspec(1, "*picc", 4f, 19.5f),
            Highspec(2, "*bassoon1", 4f, 20f),
            Highspec(1, "*clar1", 19.5f, 35.5f),
            Highspec(2, "*trom1", 20f, 36f),
            Highspec(1, "*scor", 35.5f, 67.5f),
            Highspec(2, "*snarel", 36f, 51.5f),
            Highspec(2, "*snarer", 36f, 51.5f),
            Highspec(3, "*tuba1", 42f, 44.5f),
            Highspec(2, "*picc", 52f, 67.5f),
            Highspec(3, "*trom1", 52f, 67.5f),
            Highspec(1, "*picc", 67.5f, 85.5f),
            Highspec(2, "*tuba1", 67.5f, 84.5f),
            Highspec(2, "*scor", 84f, 99f),
            Highspec(2, "*cor1", 84f, 99f),
            Highspec(1, "*clar1", 84f, 115f),
            Highspec(3, "*tuba1", 84f, 115f),
            Highspec(3, "fanfare", 84f, 99f)
        )

        /**
         * Starts with "is68", which sets both the song flag and is68 on every measure in its
         * range.
         */
        val LBhighspecs = arrayOf(
            Highspec(0, "is68", 1f, 108f),
            Highspec(1900, "speed", 0f, 36f),
            Highspec(5, "keybase", 0f, 36f),
            Highspec(10, "keybase", 36f, 108f),

            Highspec(1, "*clar1", 0f, 3.8f),
            Highspec(1, "*oboe1", 3.8f, 7.8f),
            Highspec(2, "*bassoon1", 6f, 8f),
            Highspec(1, "*clar1", 7.8f, 11.8f),
            Highspec(2, "*tuba1", 10f, 12f),
            Highspec(1, "*flute1", 11.8f, 15.8f),
            Highspec(2, "*bassoon1", 14f, 16f),

            Highspec(1, "*scor", 15.8f, 19.5f),
            Highspec(2, "*tuba1", 18f, 19.5f),
            Highspec(1, "*clar1", 19.5f, 23.8f),
            Highspec(1, "*picc", 23.8f, 27.8f),
            Highspec(1, "*scor", 27.8f, 31.8f),
            Highspec(2, "*trom1", 28f, 32.8f),
            Highspec(1, "*flute1", 31.8f, 35.8f),

            Highspec(1, "*clar1", 35.8f, 52f),
            Highspec(2, "*bassoon1", 38f, 40f),
            Highspec(2, "*bassoon1", 42f, 44f),
            Highspec(2, "*picc", 48f, 52f),

            Highspec(1, "*scor", 52f, 68f),
            Highspec(2, "*bassoon1", 54f, 56f),
            Highspec(2, "*bassoon1", 58f, 60f),
            Highspec(1, "*tuba1", 66f, 75f),
            Highspec(2, "*clar1", 68f, 75f),
            Highspec(1, "*trom1", 75.3f, 91.5f),
            Highspec(2, "*scor", 76f, 91.5f),
            Highspec(1, "*tuba1", 83.1f, 91.5f),

            Highspec(1, "*clar1", 91.5f, 108f),
            Highspec(2, "*tuba1", 106f, 108f),
        )
        /**
         * Fractional bounds such as 11.33 begin or end a solo about a third of the way into a
         * measure.
         */
        val WPhighspecs = arrayOf(
            Highspec(0, "is68", 1f, 80f),
            Highspec(5, "keybase", 1f, 39f),
            Highspec(10, "keybase", 40f, 80f),
            Highspec(1900, "speed", 0f, 80f),

            Highspec(1, "*scor", 0f, 7f),
            Highspec(1, "*clar1", 7f, 11.33f),
            Highspec(1, "*flute1", 11.33f, 15.33f),

            Highspec(1, "*scor", 15.33f, 19.33f),
            Highspec(1, "*clar1", 19.33f, 23.33f),
            Highspec(1, "*scor", 23.33f, 31.33f),
            Highspec(2, "*trom1", 26f, 31.5f),

            Highspec(1, "*flute1", 31.33f, 39.33f),
            Highspec(2, "*trom1", 34f, 36f),
            Highspec(2, "*trom1", 37.33f, 39.33f),
            Highspec(1, "*scor", 39.33f, 54.33f),
            Highspec(2, "*trom1", 39.33f, 54.33f),

            Highspec(1, "*clar1", 55.33f, 63.33f),
            Highspec(2, "*tuba1", 54.33f, 63.33f),

            Highspec(3, "*cym", 63f, 64f),
            Highspec(1, "*scor", 63.33f, 80f),
            Highspec(1, "*picc", 63.33f, 80f),
            Highspec(2, "*trom1", 63.33f, 80f)
        )
        /**
         * Has no "speed" entry, so this song plays at the default basespeed of 2000.
         */
        val NEhighspecs = arrayOf(
            Highspec(3, "keybase", 0f, 58f),
            Highspec(8, "keybase", 58f, 93f),

            Highspec(1, "*picc", 0f, 10f),
            Highspec(2, "*trom1", 9.5f, 18f),
            Highspec(2, "*bassoon1", 18f, 25.5f),
            // next section
            Highspec(1, "*flute1", 10f, 18f),
            Highspec(1, "*oboe1", 18f, 25.5f),
            Highspec(1, "*clar1", 25.5f, 33.5f),
            Highspec(1, "*scor", 33.5f, 41.5f),
            // third section
            Highspec(1, "*clar1", 41.5f, 50f),
            Highspec(1, "*scor", 50f, 58f),
            // colored lines
            Highspec(2, "*trom1", 32f, 34f),
            Highspec(2, "*trom1", 40f, 42f),
            Highspec(2, "*trom1", 44f, 50f),
            Highspec(2, "*trom1", 54f, 58f),
            Highspec(3, "*tuba1", 56f, 58f),
            // fourth section
            Highspec(1, "*trom1", 60f, 68f),
            Highspec(1, "*scor", 68f, 76f),

            Highspec(1, "*trom1", 76f, 92f),
            Highspec(1, "*scor", 76f, 92f),
            Highspec(2, "*picc", 76f, 92f),
            // anchor chords at end
            Highspec(3, "*cor1", 78f,80f),
            Highspec(3, "*cor1", 82f,84f),
            Highspec(3, "*cor1", 86f,88f),
            Highspec(3, "fanfare", 78f,80f),
            Highspec(3, "fanfare", 82f,84f),
            Highspec(3, "fanfare", 86f,88f)
         )

        /**
         * Indexed by the songnum passed to the constructor. Each entry's prefix names the score
         * asset, and its highlight list is applied in init.
         */
        val songs = arrayOf(
            SongSpec("LB", "The Liberty Bell", "John Philip Sousa",
                R.drawable.lbline, LBhighspecs),
            SongSpec("WTO", "William Tell Overture", "G.A. Rossini",
                R.drawable.wtoline, WTOhighspecs),
            SongSpec("TH", "The Thunderer", "John Philip Sousa",
                R.drawable.thline, THhighspecs),
            SongSpec("NE", "National Emblem", "E. E. Bagley",
                R.drawable.neline, NEhighspecs),
            SongSpec("EC", "El Capitan", "John Philip Sousa",
                R.drawable.ecline, EChighspecs),
            SongSpec("LO", "Lights Out", "E. E. McCoy",
                R.drawable.loline, LOhighspecs),
            SongSpec("WP", "The Washington Post", "John Philip Sousa",
                R.drawable.wpline, WPhighspecs),
           SongSpec("ET", "The Entertainer", "Scott Joplin",
               R.drawable.etline, EThighspecs),
            SongSpec("SSF", "Stars and Stripes Forever", "John Philip Sousa",
                R.drawable.ssfline, SSFhighspecs)
        )
    }
}
