package kz.valdevik.game

import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.PuzzleKind
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.ui.Tab

/** Экраны приложения. */
sealed interface Screen {
    /**
     * Because Screen is sealed, every exhaustive when over it must handle any subtype added here.
     */
    data class Tabbed(val tab: Tab) : Screen
    /**
     * A quiz opened without an explicit difficulty gets MEDIUM.
     */
    data class Quiz(val kind: QuizKind, val difficulty: Difficulty = Difficulty.MEDIUM) : Screen
    /** Игра Wordle на выбранном языке и сложности. */
    data class Wordle(val lang: Lang, val difficulty: Difficulty) : Screen
    /** Экран головоломки выбранного вида и сложности. */
    data class Puzzle(val kind: PuzzleKind, val difficulty: Difficulty) : Screen
    /** Экран комнаты мультиплеера по её id. */
    data class Room(val id: Int) : Screen
    /** Лобби ожидания соперника для игры вида [kind]. */
    data class RoomLobby(val kind: String) : Screen

    /** Морской бой против компьютера с выбранной сложностью. */
    data class SeaBot(val difficulty: Difficulty) : Screen

    /** Лобби поиска соперника для морского боя. */
    data object SeaLobby : Screen

    /** Матч «Морской бой» против игрока по идентификатору игры. */
    data class SeaOnline(val game: Int) : Screen
}
