/*
 * Shows an update prompt that downloads a new package and hands it to the installer, with progress
 * shown along the way. Two remembered values drive it. The confirm button sets progress to 0, and
 * a coroutine updates it from the download callback. The result then either sets errorMsg or
 * starts installation. The derived busy flag gates both buttons and the dismiss request, so a
 * running download cannot be started twice or abandoned.
 */
package kz.valdevik.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import kz.valdevik.game.BuildConfig
import kz.valdevik.game.data.UpdateInfo
import kz.valdevik.game.data.Updater
import kz.valdevik.game.data.tr

/**
 * Forced / soft update prompt.
 *
 * - `mandatory == true` — user cannot dismiss; only the download button is available.
 *   Back button and clicks outside do nothing.
 * - `mandatory == false` — user can defer with "Позже".
 *
 * Downloads the update and hands it to the system package installer.
 */
@Composable
fun UpdateDialog(info: UpdateInfo, onLater: () -> Unit) {
    val ctx = LocalContext.current
    // The scope is tied to this composable, so leaving composition cancels a download that is
    // still running.
    val scope = rememberCoroutineScope()
    // null = idle (button enabled), 0..1 = downloading (button disabled, bar shown).
    // A non-null error message re-enables the buttons.
    var progress by remember { mutableStateOf<Float?>(null) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // A recorded error counts as not busy even while progress is still non-null, so the buttons
    // come back on failure.
    val busy = progress != null && errorMsg == null

    // For an optional update, back presses and outside clicks still reach onDismissRequest, but
    // they are ignored while busy.
    AlertDialog(
        onDismissRequest = { if (!info.mandatory && !busy) onLater() },
        properties = DialogProperties(
            dismissOnBackPress = !info.mandatory,
            dismissOnClickOutside = !info.mandatory
        ),
        title = {
            Text(
                text = if (info.mandatory) tr("Нужно обновить игру", "Ойынды жаңарту керек")
                else tr("Вышла новая версия", "Жаңа нұсқа шықты"),
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = tr("Версия ${info.versionName} (у тебя ${BuildConfig.VERSION_NAME})",
                              "Нұсқа ${info.versionName} (сенде ${BuildConfig.VERSION_NAME})"),
                    color = muted, fontSize = 14.sp
                )
                // The whole "what's new" block and its spacing are skipped when notes are empty or
                // only whitespace.
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(tr("Что нового:", "Не жаңа:"), fontWeight = FontWeight.SemiBold)
                    // The second argument falls back to notes when notesKz is blank.
                    Text(tr(info.notes, info.notesKz.ifBlank { info.notes }))
                }
                if (info.mandatory) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = tr("Без обновления игра не сможет работать с сервером.",
                                  "Жаңартусыз ойын сервермен жұмыс істей алмайды."),
                        color = Color(0xFFE53935), fontSize = 14.sp
                    )
                }
                // The bar and percentage show only while progress is non-null, from the click
                // until the download fails or the installer call returns.
                progress?.let { p ->
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(
                        progress = { p },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp)),
                        color = purple,
                        trackColor = Color(0xFFDDE1EA)
                    )
                    // The percentage is truncated, not rounded: 0.456 shows as 45%.
                    Text(
                        text = tr("Загрузка… ${(p * 100).toInt()}%", "Жүктелуде… ${(p * 100).toInt()}%"),
                        color = muted, fontSize = 13.sp
                    )
                }
                errorMsg?.let { e ->
                    Spacer(Modifier.height(8.dp))
                    Text(text = e, color = Color(0xFFE53935), fontSize = 14.sp)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = tr("Android попросит подтвердить установку. Прогресс и монетки сохранятся.",
                              "Android орнатуды растауды сұрайды. Прогресс пен тиындар сақталады."),
                    color = muted, fontSize = 12.sp
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    errorMsg = null
                    progress = 0f
                    scope.launch {
                        // Each fraction reported by the callback is written straight into
                        // progress, which recomposes the bar.
                        val apk = Updater.download(ctx, info) { p -> progress = p }
                        // A null file is treated as a failed download. Clearing progress hides the
                        // bar, and with errorMsg set the button is enabled again for a retry.
                        if (apk == null) {
                            errorMsg = tr("Не удалось скачать обновление. Проверь интернет и попробуй ещё раз.",
                                          "Жаңартуды жүктеу мүмкін болмады. Интернетті тексеріп, қайтадан көр.")
                            progress = null
                        } else {
                            // The bar reads 100% while the installer is opened, whatever fraction
                            // was last reported.
                            progress = 1f
                            // runCatching turns any exception from install into false, so a
                            // failure shows a message instead of escaping the coroutine.
                            val ok = runCatching { Updater.install(ctx, apk) }.isSuccess
                            if (!ok) errorMsg = tr("Не удалось открыть установщик",
                                                    "Орнатқышты ашу мүмкін болмады")
                            // Progress is cleared whether or not install succeeded, which returns
                            // the dialog to idle; closing it is left to onLater.
                            progress = null
                        }
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = purple),
                content = updateDialogDownloadLabel
            )
        },
        dismissButton = {
            if (!info.mandatory) {
                // Disabled while busy, so an optional update cannot be deferred mid-download.
                TextButton(onClick = onLater, enabled = !busy, content = updateDialogLaterLabel)
            }
        }
    )
}
