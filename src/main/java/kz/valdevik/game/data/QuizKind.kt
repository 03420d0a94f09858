/*
 * Lists the quiz categories, each with Russian and Kazakh names, an emoji and a question bank
 * name.
 */
package kz.valdevik.game.data

enum class QuizKind(private val ru: String, private val kz: String, val emoji: String, val bank: String) {
    PDD("ПДД", "Жол ережесі", "🚦", "pdd"),
    GEO("География", "География", "🌍", "geo"),
    MATH("Математика", "Математика", "🧮", "math");

    val title get() = tr(ru, kz)
}
