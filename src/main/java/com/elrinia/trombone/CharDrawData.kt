/*
 * Loads one drawable character part: its picture bitmap, a palette bitmap, and a binary .data
 * asset describing named zones, a textured triangle mesh and per-vertex depth. The constructor
 * does all the work in order: it picks the picture (some names reuse an already-loaded part's
 * picture through useOther) and records its pixel size. It then parses the .data stream into a
 * zone table, a name-to-index map, three direct native-order float buffers and a short index list.
 * getZone and the zone accessors only read the parsed zone table afterward, and loadPicture is the
 * shared bitmap loader.
 */
package com.elrinia.trombone

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.DataInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

//
// images and data about one part of a character (or the whole)
//

class CharDrawData(
    owner: CharDrawDatas,
    c: Context,
    name: String,
    type: Type
) : DrawData() {
    var name: String
    val type: Type
    /**
     * Maps each zone name to its index in zones; if two zones share a name, the later index wins.
     */
    private lateinit var name2zone: HashMap<String, Int>
    lateinit var aniClass: String
    @JvmField
    var width = 0f
    @JvmField
    var height = 0f
    @JvmField
    var scale = 0f
    @JvmField
    var zoneCount = 0
    /**
     * Filled in file order by the constructor loop, which sets every slot, so the !! in the
     * accessors holds once parsing has succeeded.
     */
    private lateinit var zones: Array<ZoneData?>
    /**
     * Two floats per vertex: 0..1 picture coordinates derived from the file's pixel offsets from
     * the picture centre.
     */
    lateinit var vertexBuffer: FloatBuffer
    /**
     * One float per vertex: that vertex's zone index, stored as a float.
     */
    lateinit var zoneBuffer: FloatBuffer
    @JvmField
    var zBuffer: FloatBuffer? = null
    @JvmField
    var triangles = 0
    /**
     * Three shorts per triangle, each indexing a vertex in file order.
     */
    lateinit var drawList: ShortBuffer
    val TAG = "CharDrawData"

    @JvmField
    var highTail = false

    enum class Type {
        CHAR, PERSON, HAIR, CHEST, INSTR
    }

    inner class ZoneData(
        var name: String,
        var parent: Int,
        var stack: Float,
        var type: Int,
        var x: Float,
        var y: Float,
        var xo: Float,
        var yo: Float,
        var ao: Float
    )


    init {
        this.name = name
        this.type = type
        /**
         * Names like flower1 (seven characters, flower plus one more) share the picture of the
         * part named flower, which must already be in owner or the !! throws.
         */
        if (name.length == 7 && name.substring(0,6)=="flower") {
            useOther = owner["flower"]
            picture = useOther!!.picture
        } else if (name == "rtuba_1") {
            picture = loadPicture(c, "DATA/rtuba.png", false)
        } else if (name == "trombonens_0" || name=="trombonens_1") {
            picture = loadPicture(c, "DATA/trombonens.png", false)
        } else if (name == "trombonens_2") {
            picture = loadPicture(c, "DATA/tbell.png", false)
        }
            else if (name.length==9 && name.substring(0,7)=="octopus") {
            when(name) {

                "octopus_0","octopus_5","octopus_6","octopus_7"->
                    picture = loadPicture(c, "DATA/octo_back.png", false)
                "octopus_3" ->
                    picture = loadPicture(c, "DATA/octo_mid.png", false)
                "octopus_1" ->
                    picture = loadPicture(c, "DATA/octo_snare.png", false)
                "octopus_2" -> {
                    useOther = owner["octopus_1"]
                    picture = useOther!!.picture
                }
                else -> {
                    useOther = owner["octopus_3"]
                    picture = useOther!!.picture
                }
            }

        }
        else
            picture = loadPicture(c, "DATA/$name.png", false)

        /**
         * Pixel size of the unscaled picture; the vertex offsets below are divided by these, and a
         * null picture makes the !! throw here.
         */
        width = picture!!.width.toFloat()
        height = picture!!.height.toFloat()
        val s =
            String.format("%s: %fx%f", name, width, height)
        Log.d(TAG, s)


        val ds = "DATA/$name.data"
        var `is`: InputStream? = null
        try {
            `is` = c.assets.open(ds, AssetManager.ACCESS_BUFFER)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "File not found: $ds")
        } catch (e: IOException) {
            Log.e(TAG, "IO exception")
        }

        /**
         * Decoded as a mutable bitmap, unlike the picture, so its pixels can be changed after
         * loading.
         */
        palette = loadPicture(c, "DATA/" + name + ".palette.png", true)


        /**
         * Every name is prefixed by an unsigned byte length, so 256 bytes holds the longest
         * possible name (255 bytes).
         */
        val nameBytes = ByteArray(256)
        var i1: Int
        var i2: Int
        try {
            // DataInputStream reads big-endian values, while the buffers below are native-order
            // views filled through put, so each value is converted as it is stored.
            val dis = DataInputStream(`is`)
            i1 = dis.readUnsignedByte()
            for (i3 in 0 until i1)
                nameBytes[i3] = dis.readByte()
            aniClass = String(nameBytes, 0, i1, charset("UTF-8"))
            scale = dis.readFloat()
            zoneCount = dis.readShort().toInt()
            zones = arrayOfNulls(zoneCount)
            name2zone = HashMap()
            run {
                i1 = 0
                while (i1 < zoneCount) {
                    i2 = dis.readUnsignedByte()
                    for (i3 in 0 until i2)
                        nameBytes[i3] = dis.readByte()
                    val zn = String(nameBytes, 0, i2, charset("UTF-8"))
                    val zparent = dis.readShort().toInt()
                    val zstack = dis.readFloat()
                    // The zone type is stored as a float and truncated toward zero, so 2.9 becomes
                    // 2.
                    val ztype = dis.readFloat().toInt()
                    val zx = dis.readFloat()
                    val zy = dis.readFloat()
                    val zxo = dis.readFloat()
                    val zyo = dis.readFloat()
                    val zao = dis.readFloat()
                    zones[i1] = ZoneData(zn, zparent, zstack, ztype, zx, zy, zxo, zyo, zao)
                    name2zone[zn] = i1
                    i1++
                }
            }
            val verticies = dis.readShort().toInt()
            // Direct buffers in native byte order, sized at 4 bytes per float times 2 floats per
            // vertex.
            var vbb = ByteBuffer.allocateDirect(verticies * 4 * 2)
            vbb.order(ByteOrder.nativeOrder())
            vertexBuffer = vbb.asFloatBuffer()
            vbb = ByteBuffer.allocateDirect(verticies * 4 * 2)
            vbb.order(ByteOrder.nativeOrder())
            zoneBuffer = vbb.asFloatBuffer()
            vbb = ByteBuffer.allocateDirect(verticies * 4 * 2)
            vbb.order(ByteOrder.nativeOrder())
            zBuffer = vbb.asFloatBuffer()
            val coords = floatArrayOf(0.5f, 0.5f)
            run {
                i1 = 0
                while (i1 < verticies) {
                    i2 = dis.readShort().toInt() // to zones array index
                    // Converts pixel offsets from the picture centre into 0..1 coordinates with y
                    // flipped: for a 200x100 picture, x=50 gives 0.5+50/200=0.75 and y=50 gives
                    // 0.5-50/100=0.0.
                    coords[0] = 0.5f + dis.readFloat() / width
                    coords[1] = 0.5f - dis.readFloat() / height
                    val zz = dis.readFloat()
                    // Each vertex record is read as zone, x, y, z, and the reads must stay in that
                    // order to match the file.
                    zoneBuffer.put(i2.toFloat())
                    vertexBuffer.put(coords)
                    zBuffer!!.put(zz)
                    i1++
                }
            }

            val faces = dis.readShort().toInt()
            triangles = faces
            // Three shorts of two bytes each per triangle.
            vbb = ByteBuffer.allocateDirect(triangles * 6)
            vbb.order(ByteOrder.nativeOrder())
            drawList = vbb.asShortBuffer()
            run {
                i1 = 0
                while (i1 < faces) {
                    val q1 = dis.readShort()
                    val q2 = dis.readShort()
                    val q3 = dis.readShort()
                    drawList.put(q1)
                    drawList.put(q2)
                    drawList.put(q3)
                    i1++
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "IO exception")
        } finally {
            // Closes the asset stream whether parsing finished or threw.
            `is`?.close()
        }

    }

    // return the index to the zone named zname
    // or -1 and write error message if not found
    fun getZone(zname: String?): Int {
        // Callers must check for -1 before passing the result to the zone accessors, which index
        // zones directly.
        return if (name2zone.containsKey(zname)) {
            name2zone[zname]!!
        } else {
            val s =
                String.format("No zone named '%s' in '%s'", zname, name)
            Log.e(TAG, s)
            -1
        }
    }

    // functions that work on zone indicies
    fun zoneX(zz: Int): Float {
        // Every accessor indexes zones directly, so zz must lie in 0 until zoneCount.
        return zones[zz]!!.x
    }

    fun zoneXO(zz: Int): Float {
        return zones[zz]!!.xo
    }

    fun zoneY(zz: Int): Float {
        return zones[zz]!!.y
    }

    fun zoneYO(zz: Int): Float {
        return zones[zz]!!.yo
    }

    fun zoneName(zz: Int): String {
        return zones[zz]!!.name
    }

    fun parent(zz: Int): Int {
        return zones[zz]!!.parent
    }

    fun stack(zz: Int): Float {
        return zones[zz]!!.stack
    }

    fun zoneType(zz: Int): Int {
        return zones[zz]!!.type
    }

    companion object {
        const val TAG = "CharDrawData"
        private const val vertexSize = 2

        /**
         * Decodes an asset into a bitmap, and returns null after logging if the asset cannot be
         * opened or read.
         */
        fun loadPicture(
            c: Context,
            filename: String,
            mutable: Boolean
        ): Bitmap? {
            var bitmap: Bitmap? = null

            val ops = BitmapFactory.Options()
            // Keeps the image at its stored pixel size instead of scaling it for screen density,
            // so width and height are in the same pixel units as the .data offsets.
            ops.inScaled = false
            ops.inMutable = mutable

            try {
                val `is` = c.assets.open(filename, AssetManager.ACCESS_BUFFER)


                bitmap = BitmapFactory.decodeStream(`is`, null, ops)

                `is`.close()
            } catch (e: FileNotFoundException) {
                Log.e("loadPicture", "File not found: $filename")
            } catch (e: IOException) {
                Log.e("loadPicture", "IO exception")
            }

            return bitmap
        }
    }
}
