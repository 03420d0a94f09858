/*
 * Lists the possible results of firing at a sea cell.
 */
package kz.valdevik.game.data

enum class Shot { MISS, HIT, KILL, REPEAT }
