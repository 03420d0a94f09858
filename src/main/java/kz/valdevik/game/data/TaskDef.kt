/*
 * Describes one quest: its tier, group, tracked counter, goal, and coin and gem rewards.
 */
package kz.valdevik.game.data

/** A single quest definition. */
data class TaskDef(
    val id: String,
    val tier: TaskTier,
    val group: String,
    private val titlePair: Pair<String, String>,   // RU, KZ
    val counter: String,
    val goal: Int,
    val coins: Int,
    val gems: Int = 0,
) {
    /**
     * Passes the RU then KZ text to tr on every read, so it is not cached.
     */
    val title: String get() = tr(titlePair.first, titlePair.second)
}
