package kz.valdevik.game.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kz.valdevik.game.data.Question
import kz.valdevik.game.data.tr

@Composable
private fun QuizRoundProgressText(questions: List<Question>, correct: MutableIntState) {
    // Shows the same correct count and total that finishing passes to finishQuiz; word order
    // differs per language.
    Text(
        tr(
            "Засчитаем ${correct.intValue} верных из ${questions.size}. Оставшиеся вопросы пропадут.",
            "${questions.size} сұрақтың ${correct.intValue} дұрыс жауабы есептеледі. Қалған сұрақтар жойылады.",
        ),
        style = Type.body,
    )
}
