package kz.valdevik.game.ui

import androidx.compose.runtime.MutableState
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

// Signup-screen helpers that read and write form state and submit the signup, plus
// the lists of period and game choices with their localized labels.
internal fun MutableState<String>.readString(): String = this.value
internal fun MutableState<Boolean>.readBoolean(): Boolean = this.value
internal fun MutableState<Boolean>.writeBoolean(value: Boolean) { this.value = value }

fun submitSignup(acceptedRules: Boolean, acceptedTerms: Boolean, acceptedPrivacy: Boolean, parentalConsentRequired: Boolean, showConsentErrors: MutableState<Boolean>, model: GameViewModel, nickname: MutableState<String>, email: MutableState<String>, parentEmail: MutableState<String>) {
    // Set on every attempt, before the check, so unticked consent boxes can show their errors once
    // the user has tried to submit.
    showConsentErrors.value = true
    if (acceptedRules && acceptedTerms && acceptedPrivacy) {
        // When parental consent isn't required, the parent email field is ignored and an empty
        // string is sent instead.
        model.signUp(nickname.value, email.value, if (parentalConsentRequired) parentEmail.value else "")
    }
}

// Rebuilt on every read so the labels follow the current language.
private val PERIODS: List<Pair<String, String>>
    get() = listOf(
        "day" to tr("Сегодня", "Бүгін"),
        "week" to tr("Неделя", "Апта"),
        "all" to tr("Всё время", "Барлық уақыт")
    )

/**
 * Built per read like PERIODS; the three Wordle entries keep one label in both languages.
 */
private val GAMES: List<Pair<String, String>>
    get() = listOf(
        "summit" to tr("Царь горы", "Тау патшасы"),
        "all" to tr("Все игры", "Барлық ойындар"),
        "wordle_ru" to "Вордли",
        "wordle_kz" to "Вордли KZ",
        "wordle_en" to "Wordle EN",
        "quiz" to tr("Квизы", "Квиздер"),
        "puzzles" to tr("Головоломки", "Басқатырғыштар"),
        "sea" to tr("С соперником", "Қарсыласпен")
    )
