package com.elrinia.trombone

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * The process-wide model shared by the activities: sizes, the song and its music thread, the band
 * choice and the character data. Created once, by the first get.
 */
class GeoViewModel private constructor(val application: Application) {
    companion object {
        private var instance: GeoViewModel? = null

        fun created(): Boolean = instance != null

        @JvmStatic
        @Synchronized
        operator fun get(application: Application): GeoViewModel? {
            if (instance == null) instance = GeoViewModel(application)
            return instance
        }
    }

    val context: Context = application

    // Screen geometry, set by MainActivity.initModel and RenderActivity.reframe
    var density = 1f
    var buttonAreaSize = 0f
    var screenPickSize = 0f
    var drawerPickSize = 0f
    var backgGridSize = 0f
    var drawerFront = 0f
    var drawerSide = 0f
    var maxtop = 0f
    var screenSquish = 1f
    @Volatile var pictureFrames: PFrame? = null

    // Scene and GL surface
    @Volatile var mainScene: Scene? = null
    var currentSurfaceId = 0
        private set
    fun incrementSurfaceId() {
        currentSurfaceId++
    }
    @Volatile var currentFireworks: FWRunners? = null
    var aniwall: Aniwall? = Aniwall(false, false, application.resources)

    // Playback state
    @JvmField var soundoff = false
    @Volatile var userPause = false
    @Volatile var popupPause = false
    @Volatile var atEnd = false
    @Volatile var speedmult = 1f
    var inShowAsk = false
    fun playing(): Boolean = !userPause && !popupPause

    // Band and pointing
    @Volatile var playerAlt: String? = null
    @Volatile var playerCount = 0
    @Volatile var pointMode = false

    // UI objects shared by the activities
    @JvmField val buttonPainter = ButtonPainter()
    fun getButtonPainter(): ButtonPainter = buttonPainter
    @Volatile var needCursor = false
    val settings = Settings(this)
    val sounds = Sounds(this)

    fun isTV(): Boolean = (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    // Character data
    private val charAniData = CharAniData(context)
    private val charDrawDatas = CharDrawDatas(context)
    private val characters = Characters(this)
    fun getCharAniData(): CharAniData = charAniData
    fun getCharDrawDatas(): CharDrawDatas = charDrawDatas
    fun getCharacters(): Characters = characters
    fun getDrawData(id: String): CharDrawData = charDrawDatas[id.split("-")[0]]!!
    fun getAniClass(id: String): String = charDrawDatas[id.split("-")[0]]?.aniClass ?: ""

    // The song and its music
    private val brick = Brick(context)
    @JvmField @Volatile var score: Score
    fun getScore(): Score? = score
    @JvmField val music: MusicThread

    init {
        loadCharacters()
        RenderGeo.initBitmaps(context)
        aniwall!!.addImplementer(StarsImplementer())
        score = Score(context, settings.getValue("songnum"), brick)
        music = MusicThread(this, brick, score)
        music.start()
    }

    /**
     * The animation classes and draw data of every part that the player specs reach, in the
     * order that CharDrawData needs.
     */
    private fun loadCharacters() {
        for (ani in arrayOf("band", "instr", "octopus")) charAniData.addAni(ani)
        for (name in arrayOf("raccoon", "cat2", "elephant", "bird", "cat", "giraffe", "dog", "car",
                "octopus_1", "octopus_2", "octopus_3", "octopus_4", "octopus_5", "octopus_6", "octopus_7"))
            charDrawDatas.addDrawData(name, CharDrawData.Type.CHAR)
        for (name in arrayOf("tuba", "rtuba", "rtuba_1", "horn", "bassoon", "oboe", "flute", "trumpet",
                "clarinet", "bclarinet", "asax", "tsax", "bsax", "trombonens_0", "trombonens_1",
                "trombonens_2", "tslide", "snare", "stick"))
            charDrawDatas.addDrawData(name, CharDrawData.Type.INSTR)
    }

    /**
     * Loads song songnum, restarts the music on it from measure 0, lays out its players with the
     * current band and stores the choice.
     */
    fun changeScore(songnum: Int) {
        val s = Score(context, songnum, brick)
        music.setScore(s)
        score = s
        Scene.onLayoutChange(this)
        settings.setValue("songnum", songnum)
    }
}
