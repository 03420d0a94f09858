package kz.valdevik.game

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The app as MainActivity starts it (J1-J6, J19, J20), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("valdevik", Context.MODE_PRIVATE)
    private lateinit var server: StubServer
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("valdevik.server", server.url)
    }

    @After fun tearDown() {
        scenario?.close()
        server.stop()
    }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** A player who signed up earlier. */
    private fun signedUp() = prefs.edit().putString("email", "ada@mail.kz").putString("name", "Ада").commit()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Prints what the first screen shows: the README's start command runs this test. */
    @Test fun firstStartShowsSignUpAndSignUpReachesHome() {
        launch()
        compose.onNodeWithText("Как тебя зовут?").assertExists()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("First screen:\n" + texts.joinToString("\n") { "  $it" })

        field("Имя игрока").performTextInput("А")
        field("Email").performTextInput("ada@mail")
        compose.onNodeWithText("Начать игру").performScrollTo().performClick()
        compose.onNodeWithText("Напиши хотя бы две буквы").assertExists()
        compose.onNodeWithText("Похоже, в адресе ошибка. Пример: player@mail.example").assertExists()

        field("Имя игрока").performTextInput("да")
        field("Email").performTextInput(".kz")
        compose.onNodeWithText("Начать игру").performScrollTo().performClick()
        waitFor("Играть")
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); prefs.getString("token", null) != null }
        assertEquals("ada@mail.kz", prefs.getString("email", null))
        assertNotNull(prefs.getString("recovery", null))
    }

    @Test fun gameCostsOneEnergyAndWithNoneOpensEnergyDialog() {
        signedUp()
        launch()
        compose.onNodeWithContentDescription("Игры").performClick()
        compose.onNodeWithText("Вордли").performClick()
        compose.onAllNodesWithText("Играть").onLast().performClick()
        compose.onNodeWithText("Вордли").assertExists() // the Wordle screen's header
        assertEquals(4, prefs.getInt("energy", -1))

        scenario?.close()
        prefs.edit().putInt("energy", 0).putLong("energyTs", System.currentTimeMillis()).commit()
        launch()
        compose.onNodeWithContentDescription("Игры").performClick()
        compose.onNodeWithText("Судоку").performScrollTo().performClick()
        compose.onAllNodesWithText("Играть").onLast().performClick()
        compose.onNodeWithText("Закончилось электричество").assertExists()
        compose.onNodeWithContentDescription("Игры").assertExists()
    }

    @Test fun taskClaimedAndChestOpened() {
        signedUp()
        val main = GameViewModel(app).tasks.main.map { it.id }
        prefs.edit().putStringSet("claimed", (main - "login").toSet()).commit()
        launch()
        compose.onNodeWithText("Задания").performClick()
        compose.onNodeWithText("Забрать").performScrollTo().performClick()
        compose.onNodeWithText("Открыть").performScrollTo().performClick()
        compose.onNodeWithText("Открыт").assertExists()
        assertEquals(50 + 20 + 50, prefs.getInt("coins", -1)) // start, login task, chest
    }

    @Test fun backFromGameLandsOnGamesAndFromTabOnHome() {
        signedUp()
        launch()
        compose.onNodeWithContentDescription("Лавка").performClick()
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Играть").assertExists()

        compose.onNodeWithContentDescription("Игры").performClick()
        compose.onNodeWithText("Wordle EN").performClick()
        compose.onAllNodesWithText("Играть").onLast().performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Угадай слово").assertExists()
    }

    @Test fun switchingToKazakhChangesTheBottomBar() {
        signedUp()
        launch()
        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.onNodeWithContentDescription("Қазақша").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Басты").assertExists()
        compose.onNodeWithContentDescription("Ойындар").assertExists()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
