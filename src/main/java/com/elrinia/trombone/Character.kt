/*
 * Represents one game object identified by a string such as "dog-3": the part before the dash is
 * the base shape and the optional number after it is the color number. The constructor splits the
 * id and fetches draw data and an animation class from the model by the full id. It also derives a
 * fixed likeid from the shared tables in the companion. The changeTo methods later rewrite the
 * identity fields in place, while drawData and likeid keep their constructor values.
 */
package com.elrinia.trombone

class Character(val model: GeoViewModel, scene: Scene?, id: String) {
    /**
     * Pairs a base name with the offset it adds to the color number when likeid is computed;
     * several names share an offset, such as flower and seed at 96, and number and letter at 0
     * like person.
     */
    class CharId(val name: String, val index: Int)
    var id: String
    var base: String
    var colornum: Int
    val drawData: CharDrawData
    var aniclass: String
    var fem: Boolean = false
    var noun: String = ""
    var color: String = ""
    var article: String = ""
    var pictureId: String = ""
    var currentState: AniCharState

    var currentScene: Scene? = null
    var timestamp = 0L

    var wornhat: Boolean = false
    var hat: Character? = null

    var legleg = false

    var temp = false

    /**
     * Copies only the identity fields from another character; drawData, likeid and the descriptive
     * fields stay as they were, so drawData still comes from the old id.
     */
    fun changeTo(change: Character) {
        base = change.base
        colornum = change.colornum
        id = change.id
        aniclass = change.aniclass
    }

    /**
     * Keeps the current color number and rebuilds id from the new base, e.g. colornum 2 with base
     * "cat" gives "cat-2", and colornum 0 gives just the base; aniclass is not refreshed.
     */
    fun changeTo(base: String) {
        this.base = base
        if (colornum == 0) id = base
        else id = base + "-" + colornum
    }

    // Fixed at construction from the base shape's offset plus the color number
    @JvmField
    val likeid: String

    companion object {
        /**
         * The eighteen like types and seven like colors are indexed by likeNum modulo their own
         * sizes, so the two cycle independently.
         */
        val liketypes = arrayOf("gift", "muffin", "apple", "flower", "gift", "muffin", "apple", "flower",
                "muffin", "gift", "muffin", "apple", "flower", "gift", "muffin", "apple", "flower", "apple")
        val likecolors = arrayOf(1, 3, 5, 7, 2, 4, 6)
        val shapes = arrayOf("raccoon", "dog", "giraffe", "elephant", "cat", "car", "ball", "hat", "apple", "muffin", "gift", "flower")
        val ids = arrayOf(CharId("person", 0), CharId("raccoon", 16), CharId("dog", 24), CharId("giraffe", 32), CharId("elephant",
                40), CharId("ball", 48), CharId("car", 56), CharId("apple", 64), CharId("gift", 72), CharId("number", 0),
                CharId("letter", 0), CharId("cat", 80), CharId("hat", 88), CharId("flower", 96), CharId("seed", 96), CharId("muffin", 104))
        /**
         * Rows are languages in the order English, Spanish, French, German; within each row the
         * columns follow the order of ids.
         */
        val names =
                arrayOf(arrayOf("the person", "the raccoon", "the dog", "the giraffe", "the elephant", "the ball", "the car", "the apple",
                        "the gift", "the number", "the letter", "the cat", "the hat", "the flower", "the seed", "the muffin"),
                        arrayOf("la persona", "el mapache", "el perro", "la jirafa", "el elefante", "la pelota", "el auto", "la manzana",
                                "el regalo", "el número", "la letra", "el gato", "el sombrero", "la flor", "la semilla", "el muffin"),
                        arrayOf("la personne", "le raton laveur", "le chien", "la girafe", "l'éléphant", "le ballon", "la voiture", "la pomme",
                                "le cadeau", "le nombre", "la lettre", "le chat", "le chapeau", "la fleur", "la graine", "le muffin"),
                        arrayOf("die Person", "der Waschbär", "der Hund", "die Giraffe", "der Elefant", "der Ball", "das Auto", "der Apfel",
                                "das Geschenk", "die Zahl", "der Buchstabe", "die Katze", "der Hut", "die Blume", "der Samen", "der Muffin"))
        val pluralNames =
                arrayOf(arrayOf("the person", "the raccoon", "the dog", "the giraffe", "the elephant", "the ball", "the car", "apples",
                        "gifts", "the number", "the letter", "the cat", "the hat", "flowers", "the seed", "muffins"), arrayOf("la persona", "el mapache", "el perro", "la jirafa", "el elefante", "la pelota", "el auto", "manzanas", "regalos", "el número", "la letra", "el gato", "el sombrero", "flores", "la semilla", "muffines"), arrayOf("la personne", "le raton laveur", "le chien", "la girafe", "l'éléphant", "le ballon", "la voiture", "pommes", "cadeaus", "le nombre", "la lettre", "le chat", "le chapeau", "fleurs", "la graine", "muffins"), arrayOf("die Person", "der Waschbär", "der Hund", "die Giraffe", "der Elefant", "der Ball", "das Auto", "Äpfel", "Geschenke", "die Nummer", "der Buchstabe", "die Katze", "der Hut", "Blumen", "der Samen", "Muffins"))
        val mcolors =
                arrayOf(arrayOf("red", "orange", "yellow", "green", "blue", "purple", "white"), arrayOf("rojo", "naranjo", "amarillo", "verde", "azul", "morado", "blanco"), arrayOf("rouge", "orange", "jaune", "vert", "bleu", "violet", "blanc"), arrayOf("rote", "orange", "gelbe", "grüne", "blaue", "violette", "weiße"))
        val fcolors =
                arrayOf(arrayOf("red", "orange", "yellow", "green", "blue", "purple", "white"), arrayOf("roja", "naranja", "amarilla", "verde", "azul", "morada", "blanca"), arrayOf("rouge", "orange", "jaune", "verte", "bleue", "violette", "blanche"), arrayOf("rote", "orange", "gelbe", "grüne", "blaue", "violette", "weiße"))
        val blockNames =
                arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "+", "=")
    }

    init {
        this.id = id
        // Splits on each dash, so any third part is ignored, and a non-numeric second part makes
        // toInt throw NumberFormatException.
        val idParts = id.split("-".toRegex(), 0).toTypedArray()
        base = idParts[0]
        colornum = 0
        if (idParts.size >= 2) colornum = idParts[1].toInt()
        drawData = model.getDrawData(id)
        aniclass = model.getAniClass(id)
        currentState = AniCharState(this)
        currentScene = scene
        var likeNum = this.colornum
        // Adds the first matching offset, and an unknown base adds nothing. Example: "dog-3" gives
        // 3 + 24 = 27, liketypes[27 % 18 = 9] is "gift" and likecolors[27 % 7 = 6] is 6, so likeid
        // is "gift-6".
        for (i in ids.indices) {
            if (ids[i].name == base) {
                likeNum += ids[i].index
                break
            }
        }
        likeid = liketypes[likeNum % liketypes.size] + "-" + likecolors[likeNum % likecolors.size]
    }
}
