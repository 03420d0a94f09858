package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

@Composable
private fun RoomWaiting(model: GameViewModel, roomIndex: Int, state: RoomState, onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Counts every player whose status is "joined", including the host row when its status is
    // "joined". Start therefore needs two such players, which the button label words as waiting
    // for at least one player.
    val joined = state.players.count { it.status == "joined" }
    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(roomTitle(state.kind), onExit, state.title)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            Text(
                if (state.kind == "wordle") {
                    tr("Ждём ответа соперника…", "Қарсыластың жауабын күтеміз…")
                } else if (state.host) {
                    tr("Когда все соберутся, нажми «Начать».", "Бәрі жиналғанда «Бастау» бас.")
                } else {
                    tr("Ждём, пока хозяин начнёт игру…", "Бөлме иесі ойынды бастағанша күтеміз…")
                },
                style = Type.body,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            Text(
                tr("Осталось ${state.seconds} с", "${state.seconds} с қалды"),
                style = Type.small.merge(tabular),
                color = muted,
            )
            Spacer(Modifier.height(12.dp))
            for (p in state.players) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(surface)
                        .padding(12.dp),
                    Arrangement.Start,
                    Alignment.CenterVertically,
                ) {
                    AvatarBubble(p.avatar, 40.dp)
                    Spacer(Modifier.width(12.dp))
                    // The weighted name takes the leftover width, which keeps the status text at
                    // the row's right edge.
                    Text(
                        p.name + if (p.me) tr(" (ты)", " (сен)") else "",
                        style = Type.bodyStrong,
                        modifier = Modifier.weight(1f),
                    )
                    // Any status other than "joined" or "invited", including an unexpected string,
                    // is shown as not coming in the danger colour.
                    val (text, color) = when (p.status) {
                        "joined" -> Pair(
                            if (p.host) {
                                tr("хозяин", "иесі")
                            } else {
                                tr("в игре", "ойында")
                            },
                            success,
                        )

                        "invited" -> Pair(tr("думает…", "ойланып жатыр…"), muted)
                        else -> Pair(tr("не придёт", "келмейді"), danger)
                    }
                    Text(
                        text,
                        style = Type.small,
                        color = color,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            if (state.host && state.kind == "quiz") {
                PrimaryButton(
                    if (joined >= 2) {
                        tr("Начать ($joined)", "Бастау ($joined)")
                    } else {
                        tr("Ждём хотя бы одного игрока", "Кемінде бір ойыншыны күтеміз")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = joined >= 2,
                    onClick = remember(scope, model, roomIndex) { { startGame(scope, model, roomIndex) } },
                )
                Spacer(Modifier.height(10.dp))
            }
            // The host and the other players get different labels but the same onExit callback.
            SecondaryButton(
                if (state.host) {
                    tr("Отменить", "Болдырмау")
                } else {
                    tr("Выйти", "Шығу")
                },
                modifier = Modifier.fillMaxWidth(),
                onClick = onExit,
            )
        }
    }
}
