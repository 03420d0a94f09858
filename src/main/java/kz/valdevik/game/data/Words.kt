/*
 * Loads five-letter word lists and geography quiz banks from assets and caches each in memory by
 * its name key. init must run first, and both lookups are synchronized because they share the
 * HashMap caches.
 */
package kz.valdevik.game.data

import android.content.Context
import java.util.HashMap

object Words {
    /**
     * Calling get or quizBank before init throws, because this property is still unset.
     */
    private lateinit var app: Context
    private val cache = HashMap<String, List<String>>()
    private val quizCache = HashMap<String, List<GeoItem>>()

    fun init(context: Context) { app = context.applicationContext }

    /**
     * Each line is trimmed, uppercased, has Ё mapped to Е and is kept only at exactly 5
     * characters. Duplicates are then dropped, keeping the first occurrence, so "ёжики" becomes
     * "ЕЖИКИ".
     */
    private fun read(name: String): List<String> =
        app.assets.open("words/$name").bufferedReader().useLines { lines ->
            lines.map { it.trim().uppercase().replace('Ё', 'Е') }
                .filter { it.length == 5 }
                .distinct()
                .toList()
        }

    /** geography quiz bank, cached per kind+difficulty */
    @Synchronized
    fun quizBank(kind: QuizKind, d: Difficulty): List<GeoItem> =
        quizCache.getOrPut("${kind.bank}_${d.code}") {
            parseGeo(app.assets.open("quiz/${kind.bank}_${d.code}.txt").bufferedReader().use { it.readText() })
        }

    @Synchronized
    fun get(lang: Lang, difficulty: Difficulty): List<String> =
        cache.getOrPut("${lang.file}_${difficulty.code}") {
            read("${lang.file}_${difficulty.code}.txt")
        }
}
