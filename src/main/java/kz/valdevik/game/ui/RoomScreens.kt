package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.UiLang
import kz.valdevik.game.data.howToQuizBattle
import kz.valdevik.game.data.howToWordleDuel
import kz.valdevik.game.data.tr

private const val BATTLE_Q_SECONDS = 15

const val ROOM_QUIZ = "quiz"
const val ROOM_WORDLE = "wordle"

fun roomTitle(kind: String) = tr(
    if (kind == ROOM_QUIZ) "Квиз-баттл" else "Вордли-дуэль",
    if (kind == ROOM_QUIZ) "Квиз-баттл" else "Вордли-дуэль",
)

@Composable
fun RoomLobby(model: GameViewModel, kind: String, onBack: () -> Unit, onRoom: (Int) -> Unit) {
    // Null means the first poll has not finished yet and shows the spinner. An empty list means
    // nobody is online.
    val mates = remember { mutableStateOf<List<OnlineMate>?>(null) }
    val picked = remember { mutableStateListOf<Int>() }
    val quizKind = remember { mutableStateOf(QuizKind.GEO) }
    // The room language follows the UI language: KZ maps to KZ, anything else falls back to RU.
    val lang = remember { mutableStateOf(if (model.uiLang == UiLang.KZ) Lang.KZ else Lang.RU) }
    // This reads the model's difficulty once, on first composition. Choices made in this lobby
    // change only this local state.
    val difficulty = remember { mutableStateOf(model.difficulty) }
    val message = remember { mutableStateOf<String?>(null) }
    val starting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A quiz battle takes up to 4 players, so the host picks at most 3 others. A wordle duel has
    // exactly one opponent.
    val maxPicks = if (kind == ROOM_QUIZ) 3 else 1

    BackHandler(onBack = onBack)
    // Keyed on Unit, so polling starts once and stops when the lobby leaves composition. It is not
    // restarted on recomposition.
    LaunchedEffect(Unit) {
        while (true) {
            val arr = model.sea("online")?.json?.optJSONArray("players")
            mates.value = if (arr != null) {
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Missing fields fall back to the optJSONObject defaults: id 0, an empty name,
                    // the fox avatar and not busy.
                    OnlineMate(
                        o.optInt("id"), o.optString("name"),
                        o.optString("avatar", "🦊"), o.optBoolean("busy"),
                    )
                }
            } else {
                // A failed poll keeps the last known list instead of clearing it. If the very
                // first poll fails, the result is an empty list, so the spinner does not spin
                // forever.
                mates.value ?: emptyList()
            }
            // Убираем из выбора тех, кто ушёл из сети или занят
            picked.removeAll { id -> mates.value?.none { it.id == id && !it.busy } == true }
            // The online list refreshes every 3 seconds. The pruning above runs after each
            // refresh.
            delay(3000)
        }
    }

    // Both OK and dismiss clear the message, which removes the dialog on the next recomposition.
    message.value?.let {
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton(onClick = { message.value = null }) { dialogOkLabel() } },
            text = { Text(it, style = Type.body) },
            containerColor = Color.White,
        )
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(roomTitle(kind), onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text(
                if (kind == ROOM_QUIZ) tr(
                    "Одни и те же 10 вопросов для всех. Кто ответит верно и быстрее — победит. До 4 игроков, бесплатно.",
                    "Барлығына бірдей 10 сұрақ. Дұрыс әрі жылдам жауап берген жеңеді. 4 ойыншыға дейін, тегін.",
                )
                else tr(
                    "Одно слово на двоих. Кто угадает за меньше попыток — победит. Бесплатно.",
                    "Екеуіне бір сөз. Аз әрекетте тапқан жеңеді. Тегін.",
                ),
                Modifier.padding(start = 4.dp, bottom = 12.dp), color = muted, style = Type.small,
            )

            if (kind == ROOM_QUIZ) {
                val titles = QuizKind.entries.map { it.title }
                // The chip index maps back through QuizKind.entries, so both lists must use the
                // same order.
                ChipRow(titles, QuizKind.entries.indexOf(quizKind.value)) { quizKind.value = QuizKind.entries[it] }
            } else {
                val titles = Lang.entries.map { it.title }
                ChipRow(titles, Lang.entries.indexOf(lang.value)) { lang.value = Lang.entries[it] }
            }
            Spacer(Modifier.height(8.dp))
            ChipRow(
                Difficulty.entries.map { it.title },
                Difficulty.entries.indexOf(difficulty.value),
            ) { difficulty.value = Difficulty.entries[it] }

            HowToBlock(if (kind == ROOM_QUIZ) howToQuizBattle() else howToWordleDuel())

            Text(
                if (kind == ROOM_QUIZ) tr("Кого позвать (до трёх)", "Кімді шақырасың (үшке дейін)")
                else tr("Кого вызвать", "Кімді шақырасың"),
                Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp), style = Type.heading,
            )
            val players = mates.value
            when {
                players == null ->
                    CircularProgressIndicator(Modifier.padding(16.dp).size(28.dp), color = accent)
                players.isEmpty() -> Text(
                    tr("Сейчас никого нет в сети. Позови друзей открыть игру.", "Қазір желіде ешкім жоқ. Достарыңды ойынды ашуға шақыр."),
                    Modifier.padding(start = 4.dp), color = muted, style = Type.small,
                )
                else -> players.forEach { p ->
                    val sel = picked.contains(p.id)
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (sel) accentSoft else surface)
                            .border(2.dp, if (sel) accent else Color.Transparent, RoundedCornerShape(16.dp))
                            .pressable(!p.busy) { toggleMate(sel, picked, p, maxPicks) }
                            .semantics(mergeDescendants = true) {
                                // TalkBack reads the name plus a "selected" suffix, because the
                                // check mark alone has no text.
                                contentDescription = p.name + if (sel) tr(", выбран", ", таңдалды") else ""
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box {
                            AvatarBubble(p.avatar, 44.dp)
                            Box(
                                Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape)
                                    .background(if (p.busy) coin else success),
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(p.name, style = Type.bodyStrong)
                            Text(
                                if (p.busy) tr("Сейчас играет", "Қазір ойнап жүр")
                                else tr("В сети", "Желіде"),
                                color = muted, style = Type.caption,
                            )
                        }
                        Box(
                            Modifier.size(26.dp).clip(CircleShape)
                                .background(if (sel) accent else Color.Transparent)
                                .border(2.dp, if (sel) accent else line, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (sel) GameIcon(GameIcons.check, Color.White, 16.dp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            PrimaryButton(
                if (picked.isEmpty()) tr("Выбери соперника", "Қарсылас таңда")
                else if (kind == ROOM_QUIZ) tr("Позвать (${picked.size})", "Шақыру (${picked.size})")
                else tr("Вызвать", "Шақыру"),
                Modifier.fillMaxWidth(),
                enabled = picked.isNotEmpty() && !starting.value,
                onClick = {
                    onStartClicked(
                        picked, kind, model, scope, starting, difficulty, quizKind, lang, onRoom, message,
                    )
                },
            )
            Spacer(Modifier.height(120.dp))
        }
    }
}
