/*
 * Per-letter display state of a guessed word's cells.
 */
package kz.valdevik.game.data

enum class LetterState { EMPTY, TYPING, ABSENT, PRESENT, CORRECT }
