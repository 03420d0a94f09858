/*
 * Bilingual question with one right answer and a list of wrong ones.
 */
package kz.valdevik.game.data

class GeoItem(val question: BiText, val right: BiText, val wrong: List<BiText>)
