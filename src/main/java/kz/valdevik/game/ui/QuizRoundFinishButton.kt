package kz.valdevik.game.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Question
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.tr

@Composable
private fun QuizRoundFinishButton(
    vm: GameViewModel,
    kind: QuizKind,
    difficulty: Difficulty,
    questions: List<Question>,
    onExit: () -> Unit,
    confirmLeave: MutableState<Boolean>,
    correct: MutableIntState,
) {
    // The lambda reads correct.intValue only when clicked, so the current score is submitted
    // without being a remember key.
    val finish = remember(vm, kind, difficulty, questions, onExit) {
        {
            confirmLeave.value = false
            // Records a partial result: the total is all questions, so unanswered ones count as
            // not correct.
            vm.finishQuiz(kind, difficulty, correct.intValue, questions.size)
            onExit()
        }
    }
    TextButton(finish) {
        Text(tr("Завершить комнату", "Бөлмені бітіру"))
    }
}
