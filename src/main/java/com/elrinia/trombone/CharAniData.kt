/*
 * Loads per-character animation tracks from binary .ani assets into a map keyed by character name.
 * addAni reads zone records into one shared ZonesData. Each record is a signed short count, a
 * short start, a length-prefixed UTF-8 name, then count pairs of short frame and float angle. A
 * record whose count reads as -1 switches to the character block, which names one character and
 * its animations with their loop lengths. Every AniData from the file points at that same zone
 * set, and getAngle interpolates angles from it by local frame.
 */
package com.elrinia.trombone

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.DataInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

/**
 * Represents hierarchy of the character's animations:
 *  Character -> Ani[] (each animation has own starting frame) -> Zones
 *    Zone -> array of rotation angles (frame0, angle; frame1, angle; ...)
 * In the .ani file a frame count of 0xFFFF starts the character's animation list.
 */
class CharAniData(var context: Context) {
	/**
	 * Keyed by character name; repeated addAni calls add animations to an entry that already
	 * exists.
	 */
	var chars: HashMap<String, CharData>

	fun addAni(name: String) {
		// One zone set per file, shared by every animation that the file declares.
		val z = ZonesData()
		var reads = false
		val aniPath = "DATA/$name.ani"
		var istream: InputStream? = null
		try {
			istream = context.assets.open(aniPath, AssetManager.ACCESS_BUFFER)
			reads = true
		} catch (fNF: FileNotFoundException) {
			Log.d(TAG, "File not found: $aniPath")
		} catch (e: IOException) {
			Log.d(TAG, "IO exception")
		}
		if (!reads) return
		// Names are prefixed by an unsigned byte, so the longest is 255 bytes and fits.
		val buf = ByteArray(256)
		try {
			val data = DataInputStream(istream)
			while (true) {
				// readShort is signed, so the 0xFFFF marker arrives here as -1.
				val frameCount = data.readShort().toInt()
				if (frameCount == -1) {
					// Character name followed by its animations, until an empty name
					var nameLength = data.readUnsignedByte()
					for (i in 0 until nameLength) buf[i] = data.readByte()
					val utf8Charset = Charset.forName("UTF-8")
					val charName = String(buf, 0, nameLength, utf8Charset)
					if (chars[charName] == null) {
						chars[charName] = CharData(charName)
					}
					val cd = chars[charName]
					var aniStart = 0
					while (true) {
						nameLength = data.readUnsignedByte()
						// An empty animation name ends the whole read; the finally block still
						// closes the stream.
						if (nameLength == 0) return
						for (i in 0 until nameLength) buf[i] = data.readByte()
						val aniName = String(buf, 0, nameLength, Charset.forName("UTF-8"))
						val loop = data.readShort().toInt()
						val aniData = AniData(aniStart, loop, z)
						cd!!.anis[aniName] = aniData
						// Each animation starts where the earlier loops end: loops of 20 and 30
						// give starts 0 and 20, and the next one starts at 50.
						aniStart += loop
					}
				}
				val startFrame = data.readShort().toInt()
				var zoneNameLength: Int = data.readUnsignedByte()
				for (i in 0 until zoneNameLength) buf[i] = data.readByte()
				val utf8Charset = Charset.forName("UTF-8")
				val zoneName = String(buf, 0, zoneNameLength, utf8Charset)
				val zd = z.createZone(zoneName, frameCount, startFrame)
				// Angles are stored as read, and every scale is set to 1.
				for (i in 0 until frameCount) {
					zd.frames!![i] = data.readShort().toInt()
					zd.angles!![i] = data.readFloat()
					zd.scales!![i] = 1.0f
				}
			}
		} catch (e: IOException) {
			Log.d(TAG, "IO exception")
		} finally {
			istream?.close()
		}
	}

	/**
	 * Logs and returns null when no loaded file named this character.
	 */
	fun getChar(charName: String): CharData? {
		val result = chars[charName]
		if (result == null) {
			Log.e(TAG, String.format("Can't find ani char '%s'", charName))
		}
		return result
	}

	/**
	 * Represents set of animations for a character
	 *
	 */
	inner class CharData(var name: String) {
		var anis: HashMap<String, AniData>

		/**
		 * A missing animation is logged and raises ParseException instead of returning null.
		 */
		@Throws(ParseException::class)
		fun getAni(aniName: String): AniData {
			val result = anis[aniName]
			if (result != null) return result
			Log.e(TAG, String.format("Can't find ani '%s' for '%s'", aniName, name))
			throw ParseException("")
		}

		init {
			anis = HashMap()
		}
	}

	/**
	 * A zero count leaves all three arrays null, and getAngle answers such zones with 0.
	 */
	inner class ZoneData(count: Int, val shift: Int) {
		var frames: IntArray? = null
		var angles: FloatArray? = null
		var scales: FloatArray? = null

		init {
			if (count != 0) {
				frames = IntArray(count)
				angles = FloatArray(count)
				scales = FloatArray(count)
			}
		}
	}

	inner class AniData(var startFrame: Int, var loop: Int, var zones: ZonesData) {

		// local time kinematics
		fun getAngle(zoneName: String, frame: Int): Float {
			// A missing zone gives 0. Angles are linear between keyframes and hold the first value
			// before the first key. After the last key they blend back toward the first key,
			// placed at its frame plus loop. Example: keys 0→0 and 10→90 with loop 20: frame 5
			// gives 45, and frame 15 gives 90 + (0−90)·5/10 = 45.
			val z = zones.name2data[zoneName] ?: return 0.0f
			if (z.frames == null) return 0.0f
			if (frame < z.frames!![0]) {
				return z.angles!![0]
			}
			var prevFrame = z.frames!![0]
			var prevAngle = z.angles!![0]
			for (i in 1 until z.frames!!.size) {
				val frame2 = z.frames!![i]
				val angle2 = z.angles!![i]
				if (frame <= frame2) {
					// it should be in (prevFrame; frame2]
					return prevAngle + (angle2 - prevAngle) * (frame - prevFrame) / (frame2 - prevFrame)
				}
				prevFrame = frame2
				prevAngle = angle2
			}
			// circled
			val frame2 = z.frames!![0] + loop
			val angle2 = z.angles!![0]
			return prevAngle + (angle2 - prevAngle) * (frame - prevFrame) / (frame2 - prevFrame)
		}

	}

	inner class ZonesData {
		var name2data: HashMap<String, ZoneData>

		fun createZone(name: String, count: Int, shift: Int): ZoneData {
			val result = ZoneData(count, shift)
			name2data[name] = result
			return result
		}

		init {
			name2data = HashMap()
		}
	}

	companion object {
		const val TAG = "CharDrawData"
	}

	init {
		chars = HashMap()
	}
}
