package kz.valdevik.game.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.King
import kz.valdevik.game.data.tr

// Dialog announcing the "king of the hill" of a finished month.
@Composable
fun KingDialog(k: King, onClose: () -> Unit) {
    // Dismissing from outside or with back and pressing the button both call onClose, so the
    // caller clears its dialog state in one place. The dialog never hides itself.
    AlertDialog(
        onDismissRequest = onClose,
        icon = { Text("👑", fontSize = 40.sp) },
        title = {
            Text(
                if (k.me) tr("Поздравляем, вы Царь горы!", "Құттықтаймыз, сіз Тау патшасысыз!")
                else tr("Царь горы: ${k.name}", "Тау патшасы: ${k.name}"),
                style = Type.title, textAlign = TextAlign.Center,
            )
        },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The avatar is drawn as text at the same 40sp as the crown icon.
                Text(k.avatar, fontSize = 40.sp)
                Spacer(Modifier.height(8.dp))
                // Each message is a pair passed to tr. The Kazakh variants open with the month
                // name, so its first letter is uppercased, while the Russian ones keep it
                // mid-sentence.
                Text(
                    if (k.me)
                        tr(
                            "Весь ${monthName(k.month)} ты играл каждый день и набрал больше всех монет: ${k.coins}.",
                            "${monthName(k.month).replaceFirstChar { it.uppercase() }} айы бойы күн сайын ойнап, ең көп тиын жинадың: ${k.coins}.",
                        )
                    else
                        tr(
                            "Лучший в ${monthName(k.month, false)}: каждый день без пропусков и ${k.coins} монет. Новый сезон уже начался — твой шанс!",
                            "${monthName(k.month).replaceFirstChar { it.uppercase() }} айының үздігі: бір күн өткізбей, ${k.coins} тиын. Жаңа маусым басталды — сенің мүмкіндігің!",
                        ),
                    style = Type.body, textAlign = TextAlign.Center,
                )
            }
        },
        confirmButton = {
            PrimaryButton(tr("Ура!", "Алақай!"), onClick = onClose, modifier = Modifier.fillMaxWidth())
        },
        containerColor = Color.White,
    )
}
