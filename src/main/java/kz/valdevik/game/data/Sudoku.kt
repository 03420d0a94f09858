/*
 * Pairs a sudoku's dimensions with its solution and puzzle grids, stored as flat arrays.
 */
package kz.valdevik.game.data

class Sudoku(val n: Int, val br: Int, val bc: Int, val solution: IntArray, val puzzle: IntArray)
