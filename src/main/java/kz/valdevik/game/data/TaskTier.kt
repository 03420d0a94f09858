/*
 * Lists the quest tiers a TaskDef can belong to.
 */
package kz.valdevik.game.data

enum class TaskTier { LOGIN, EASY, MEDIUM, HARD, BONUS }
