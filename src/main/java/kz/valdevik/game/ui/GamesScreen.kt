/*
 * Lists every game in sections and sends each tap to the right screen. A tap on a word game, quiz
 * or puzzle only stores a Pick in local state. A difficulty dialog for that pick is then drawn
 * over the list. Confirming saves the difficulty in the view model, clears the pick and calls the
 * matching navigation callback. Sea battle and the two room games skip the dialog: they call
 * onSea, or onRoom with a room constant, straight away.
 */
package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.PuzzleKind
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.geoHint
import kz.valdevik.game.data.howTo
import kz.valdevik.game.data.howToQuiz
import kz.valdevik.game.data.howToWordle
import kz.valdevik.game.data.mathHint
import kz.valdevik.game.data.pddHint
import kz.valdevik.game.data.tr

/** Игра, для которой открыт выбор сложности. */
private sealed interface Pick {
    /**
     * Each variant holds the one value, besides the difficulty, that its navigation callback
     * needs.
     */
    data class Wordle(val lang: Lang) : Pick
    data class Quiz(val kind: QuizKind) : Pick
    data class Puzzle(val kind: PuzzleKind) : Pick
}

/**
 * The when is used as an expression and has no else, so a new QuizKind entry will not compile
 * until it gets a branch here.
 */
private fun quizHint(kind: QuizKind, d: Difficulty) = when (kind) {
    QuizKind.PDD -> d.pddHint()
    QuizKind.GEO -> d.geoHint()
    QuizKind.MATH -> d.mathHint()
}

/** Вкладка «Игры»: все игры списком; игра открывает выбор сложности, затем сам экран. */
@Composable
fun GamesScreen(
    vm: GameViewModel,
    onBack: () -> Unit,
    onWordle: (Lang, Difficulty) -> Unit,
    onQuiz: (QuizKind, Difficulty) -> Unit,
    onPuzzle: (PuzzleKind, Difficulty) -> Unit,
    onSea: () -> Unit,
    onRoom: (String) -> Unit,
    openEnergy: () -> Unit,
) {
    // Null means no dialog is open. This is plain remember, not rememberSaveable, so an open
    // dialog is not restored after the activity is recreated.
    var pick by remember { mutableStateOf<Pick?>(null) }
    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(tr("Игры", "Ойындар"), onBack) { EnergyChip(vm, onClick = openEnergy) }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            SectionTitle(tr("Угадай слово", "Сөзді тап"))
            // Each Lang entry gets its own row; the tap records which language was chosen.
            Lang.entries.forEach { GameRow("🔤", it.title, tr("Угадай слово из 5 букв", "5 әріпті сөзді тап")) { pick = Pick.Wordle(it) } }
            SectionTitle(tr("Викторины", "Викториналар"))
            QuizKind.entries.forEach { GameRow(it.emoji, it.title, tr("10 вопросов на время", "Уақытқа 10 сұрақ")) { pick = Pick.Quiz(it) } }
            SectionTitle(tr("Головоломки", "Басқатырғыштар"))
            // The subtitle uses the last difficulty stored in the view model, so it follows
            // whatever the dialog saved last time.
            PuzzleKind.entries.forEach { GameRow("🧩", it.title, it.hint(vm.difficulty)) { pick = Pick.Puzzle(it) } }
            SectionTitle(tr("С соперником", "Қарсыласпен"))
            // The onSea callback is passed as the click handler itself, so there is no difficulty
            // dialog for this game.
            GameRow("🚢", tr("Морской бой", "Теңіз шайқасы"), tr("С компьютером или игроком", "Компьютермен немесе ойыншымен"), onSea)
            GameRow("⚔️", tr("Квиз-баттл", "Квиз-баттл"), tr("Викторина с друзьями", "Достармен викторина")) { onRoom(ROOM_QUIZ) }
            GameRow("🆚", tr("Вордли-дуэль", "Вордли-дуэль"), tr("Кто быстрее угадает слово", "Сөзді кім тез табады")) { onRoom(ROOM_WORDLE) }
            Spacer(Modifier.height(110.dp))
        }
    }
    // The dialog is drawn after the Column so it sits on top of the list. On confirm,
    // chooseDifficulty runs before navigation, so the next screen reads the new difficulty.
    // Clearing pick closes the dialog both on confirm and on dismiss.
    when (val p = pick) {
        is Pick.Wordle -> DifficultyDialog(p.lang.title, vm.difficulty, { it.hint },
            { vm.chooseDifficulty(it); pick = null; onWordle(p.lang, it) }, { pick = null }, howToWordle())
        is Pick.Quiz -> DifficultyDialog(p.kind.title, vm.difficulty, { quizHint(p.kind, it) },
            { vm.chooseDifficulty(it); pick = null; onQuiz(p.kind, it) }, { pick = null }, howToQuiz(p.kind))
        is Pick.Puzzle -> DifficultyDialog(p.kind.title, vm.difficulty, { p.kind.hint(it) },
            { vm.chooseDifficulty(it); pick = null; onPuzzle(p.kind, it) }, { pick = null }, p.kind.howTo())
        null -> {}
    }
}

@Composable
private fun GameRow(emoji: String, title: String, subtitle: String, onClick: () -> Unit) {
    // Clip comes before background and border, so both follow the rounded corners. Pressable sits
    // before the inner 12dp padding, so the whole card, padding included, takes the tap.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).heightIn(min = 64.dp).clip(RoundedCornerShape(18.dp))
            .background(surface).border(1.dp, line, RoundedCornerShape(18.dp)).pressable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, fontSize = 26.sp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = Type.bodyStrong)
            // The caption stops at two lines, so a long hint cannot make one row much taller than
            // the rest.
            Text(subtitle, style = Type.caption, color = muted, maxLines = 2)
        }
    }
}
