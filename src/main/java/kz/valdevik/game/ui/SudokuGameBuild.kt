package kz.valdevik.game.ui

import kotlin.random.Random
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.Sudoku
import kz.valdevik.game.data.buildSudoku

/**
 * Passes the shared default Random, so boards are not reproducible between runs.
 */
private suspend fun sudokuGame(difficulty: Difficulty): Sudoku = buildSudoku(difficulty, Random)
