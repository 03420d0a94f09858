/*
 * Carries an available update's version, two sets of notes, mandatory flag, SHA-256 and size.
 */
package kz.valdevik.game.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val notesKz: String,
    val mandatory: Boolean,
    val sha256: String,
    val size: Long,
)
