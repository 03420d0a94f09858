package kz.valdevik.game.ui

import kz.valdevik.game.data.Shot

/** Состояние Морского Боя для экрана игрока: свои корабли и выстрелы по ним, выстрелы по сопернику.
 *  oppReact — текст реакции соперника (иначе null). */
data class SeaView(
    val phase: String, val myShips: List<List<Int>>, val onMe: Map<Int, Shot>,
    val mySunk: List<List<Int>>, val byMe: Map<Int, Shot>, val oppSunk: List<List<Int>>,
    val myTurn: Boolean, val seconds: Int?, val won: Boolean, val oppName: String, val oppAvatar: String,
    val oppReact: String? = null,
)
