/*
 * Holds one quiz question: its text, its answer options and the index of the correct option.
 */
package kz.valdevik.game.data

data class Question(val text: String, val options: List<String>, val correct: Int)
