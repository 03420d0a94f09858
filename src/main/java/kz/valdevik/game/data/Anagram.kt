package kz.valdevik.game.data

/** Анаграмма: слово [word] и его буквы [letters]. */
class Anagram(val word: String, val letters: List<Char>)
