package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.tr

/** Экран морского боя: расстановка флота, ожидание соперника, бой по ходам и итог. */
@Composable
private fun SeaBattle(vm: GameViewModel, view: SeaView, title: String, subtitle: String,
    reward: Reward?, online: Boolean,
    onShuffle: () -> Unit, onReady: () -> Unit, onShoot: (Int) -> Unit,
    onReact: (String) -> Unit, onSurrender: () -> Unit, onAgain: () -> Unit, onExit: () -> Unit) {
    var confirm by remember { mutableStateOf(false) }
    // Only placing, waiting and playing count as in game. In any other phase, including "done",
    // back leaves the screen without asking.
    val inGame = view.phase == "playing" || view.phase == "placing" || view.phase == "waiting"
    // Системная «назад» во время боя открывает подтверждение сдачи.
    BackHandler { if (inGame) confirm = true else onExit() }
    if (confirm) {
        // Tapping outside the dialog or pressing cancel just closes it. Only the confirm button
        // surrenders.
        AlertDialog(onDismissRequest = { confirm = false },
            title = { Text(tr("Сдаться?", "Берілесің бе?"), style = Type.title) },
            text = { Text(tr("Бой будет засчитан как поражение.", "Шайқас жеңіліс деп есептеледі."), style = Type.body) },
            confirmButton = { TextButton({ confirm = false; onSurrender() }) { Text(tr("Сдаться", "Берілу")) } },
            dismissButton = { TextButton({ confirm = false }) { Text(tr("Отмена", "Бас тарту")) } },
            containerColor = Color.White
        )
    }
    // Результат боя — модальное окно с призом.
    var showResult by remember(view.phase == "done") { mutableStateOf(view.phase == "done") }
    // The key is whether the phase is "done", so the dialog opens again each time a game ends.
    // Dismissing it keeps it closed until the phase leaves and returns to "done".
    if (showResult) {
        AlertDialog(onDismissRequest = { showResult = false },
            icon = { Text(if (view.won) "🏆" else "⚓", fontSize = 48.sp) },
            title = { Text(if (view.won) tr("Победа!", "Жеңіс!") else tr("Поражение", "Жеңіліс"), Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = Type.title) },
            text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (view.won) tr("Весь флот соперника на дне!", "Қарсыластың бүкіл флоты батты!")
                         else tr("Потоплено кораблей соперника: ${view.oppSunk.size} из 10",
                                   "Батырылған кеме: 10 ішінен ${view.oppSunk.size}"),
                        style = Type.body, textAlign = TextAlign.Center)
                    reward?.let {
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            GameIcon(GameIcons.coin, Color(0xFFD99A0B), 22.dp)
                            Text(" +${it.coins}", style = Type.title.merge(tabular))
                            // The coin amount is always shown, even when it is zero. Gems appear
                            // only when there are more than zero.
                            if (it.gems > 0) { Spacer(Modifier.width(16.dp))
                                GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 22.dp)
                                Text(" +${it.gems}", style = Type.title.merge(tabular)) }
                        }
                    }
                }
            },
            confirmButton = { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every dialog button clears the dialog before running its callback, so it cannot
                // stay open over the next screen.
                PrimaryButton(if (online) tr("Новый соперник", "Жаңа қарсылас") else tr("Сыграть ещё раз", "Тағы ойнау"), Modifier.fillMaxWidth()) { showResult = false; onAgain() }
                SecondaryButton(tr("Вернуться к играм", "Ойындарға оралу"), Modifier.fillMaxWidth()) { showResult = false; onExit() }
                // This closes the dialog without leaving or restarting, which uncovers both boards
                // and the result panel.
                TextButton({ showResult = false }, Modifier.fillMaxWidth()) { Text(tr("Посмотреть поле", "Алаңды көру")) }
            } },
            containerColor = Color.White)
    }
    Column(Modifier.fillMaxSize().background(bg), verticalArrangement = Arrangement.Top) {
        // The header's back arrow follows the same rule as the system back button, so both routes
        // ask before surrendering.
        ScreenHeader(title, { if (inGame) { confirm = true } else onExit() }, subtitle) { CoinChip(vm.coins) }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // The board is capped at 360 dp and your own board is 60% of it. A 392 dp screen
                // leaves 360 dp inside the padding, giving 360 dp and 216 dp. A 320 dp screen
                // gives 288 dp and 172.8 dp.
                val sea = minOf(maxWidth, 360.dp)
                val small = sea * 0.6f
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    when (view.phase) {
                        "placing", "waiting" -> {
                            val msg = if (view.phase == "waiting") tr("Ждём, пока ${view.oppName} расставит корабли…", "${view.oppName} кемелерін орналастырғанша күтеміз…")
                                      else tr("Твой флот. Нажми «Перемешать», чтобы расставить по-другому.", "Сенің флотың. Басқаша орналастыру үшін «Араластыру» бас.")
                            Text(msg, Modifier.padding(vertical = 10.dp), style = Type.body, textAlign = TextAlign.Center)
                            // The seconds are capped at 99 and padded to two digits, so 7 shows as
                            // "0:07" and 150 shows as "0:99". The format never shows minutes.
                            view.seconds?.let { Text("0:" + it.coerceAtMost(99).toString().padStart(2, '0'), color = muted, style = Type.small.merge(tabular)) }
                            Spacer(Modifier.height(8.dp))
                            // While placing there are no shots or sunk ships yet, so both are
                            // passed empty.
                            SeaGrid(view.myShips, emptyMap(), emptyList(), sea); Spacer(Modifier.height(10.dp))
                            ShipLegend(); Spacer(Modifier.height(16.dp))
                            // Shuffle and ready are offered only while placing. While waiting, the
                            // fleet is shown without actions.
                            if (view.phase == "placing") Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                SecondaryButton(tr("Перемешать", "Араластыру"), Modifier.weight(1f), onClick = onShuffle)
                                PrimaryButton(tr("В бой!", "Шайқасқа!"), Modifier.weight(1f), onClick = onReady)
                            }
                        }
                        else -> {
                            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                AvatarBubble(view.oppAvatar, 36.dp)
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(view.oppName, style = Type.bodyStrong)
                                    // Status priority runs from finished game, to your turn, to
                                    // waiting for the opponent.
                                    val st = if (view.phase == "done") { if (view.won) tr("Победа!", "Жеңіс!") else tr("Поражение", "Жеңіліс") }
                                             else if (view.myTurn) tr("Твой ход — стреляй по полю соперника", "Сенің кезегің — қарсылас алаңына ат")
                                             else tr("Ходит соперник…", "Қарсылас жүріп жатыр…")
                                    Text(st, color = if (view.phase == "done" && view.won) success else if (view.phase == "done") danger else if (view.myTurn) accent else muted, fontWeight = FontWeight.SemiBold, style = Type.small)
                                }
                                // The countdown appears only while playing and turns to the danger
                                // colour at 10 seconds or fewer. For example, 5 shows as "0:05".
                                if (view.phase == "playing") view.seconds?.let { Text("0:" + it.toString().padStart(2, '0'), color = if (it <= 10) danger else ink, style = Type.bodyStrong.merge(tabular)) }
                                view.oppReact?.let { Text(" $it", fontSize = 26.sp) }
                            }
                            // This panel repeats the dialog's result and buttons, so the outcome
                            // stays on screen after "view board" closes the dialog.
                            if (view.phase == "done") {
                                Spacer(Modifier.height(16.dp))
                                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(surface).padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(if (view.won) tr("Весь флот соперника на дне!", "Қарсыластың бүкіл флоты батты!")
                                         else tr("Потоплено кораблей соперника: ${view.oppSunk.size} из 10", "Батырылған кеме: 10 ішінен ${view.oppSunk.size}"), textAlign = TextAlign.Center, style = Type.bodyStrong)
                                    reward?.let { Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { GameIcon(GameIcons.coin, Color(0xFFD99A0B), 22.dp); Text(" +${it.coins}", style = Type.title.merge(tabular)); if (it.gems > 0) { Spacer(Modifier.width(16.dp)); GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 22.dp); Text(" +${it.gems}", style = Type.title.merge(tabular)) } } }
                                }
                                Spacer(Modifier.height(10.dp)); PrimaryButton(if (online) tr("Новый соперник", "Жаңа қарсылас") else tr("Сыграть ещё раз", "Тағы ойнау"), Modifier.fillMaxWidth(), onClick = onAgain)
                                Spacer(Modifier.height(10.dp)); SecondaryButton(tr("Вернуться к играм", "Ойындарға оралу"), Modifier.fillMaxWidth(), onClick = onExit)
                            }
                            Spacer(Modifier.height(12.dp))
                            Text(tr("Поле соперника", "Қарсылас алаңы"), color = muted, style = Type.caption, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(4.dp))
                            // Your ships and the opponent's sunk ships both go in as the ship set,
                            // so only sunk enemy ships are drawn. Taps are passed only while
                            // playing on your turn. At any other time the handler is null.
                            SeaGrid(view.oppSunk, view.byMe, view.oppSunk, sea, if (view.phase == "playing" && view.myTurn) onShoot else null)
                            Spacer(Modifier.height(12.dp))
                            Text(tr("Твоё поле", "Сенің алаңың"), color = muted, style = Type.caption, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(4.dp))
                            SeaGrid(view.myShips, view.onMe, view.mySunk, small)
                            // Reactions are sent only in online games, and only while the battle
                            // is running.
                            if (online && view.phase == "playing") {
                                Spacer(Modifier.height(12.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    for (r in REACTIONS) Box(Modifier.size(44.dp).clip(CircleShape).background(surface).pressable { onReact(r) }.semantics { contentDescription = tr("Реакция $r", "$r реакциясы") }, contentAlignment = Alignment.Center) { Text(r, fontSize = 22.sp) }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Reaction buttons appear in this list's order.
 */
private val REACTIONS = listOf("👍", "😮", "😅", "🔥", "🤝")
