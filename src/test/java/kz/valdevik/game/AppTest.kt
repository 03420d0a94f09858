/*
 * Drives the real MainActivity under Robolectric through sign-up, spending energy, claiming a task
 * and the chest, back navigation and switching language, each test against a fresh local server
 * started for it. The rule chain runs the setup resource first, so the server URL, the reset
 * view-model factory and any seeded preferences are all in place before the compose rule launches
 * the activity, and the server stops only after the activity is done. The test's method name picks
 * the seed: names starting with firstStart get no saved player, and names starting with
 * taskClaimed also get most of today's main tasks marked claimed. Assertions read both the
 * semantics tree and the activity's GameViewModel.
 */
package kz.valdevik.game

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.CHEST_COINS
import kz.valdevik.game.data.LOGIN_TASK
import org.junit.runners.model.Statement
import org.junit.runner.Description
import org.junit.rules.RuleChain
import org.junit.rules.ExternalResource
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import kz.valdevik.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The app as MainActivity starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp") // tall enough that no list row hides behind the bottom bar
class AppTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("valdevik", Context.MODE_PRIVATE)
    private lateinit var server: StubServer

    /** Before MainActivity starts: the stand-in, and a player who signed up earlier (all but the first start). */
    private val setUp = object : ExternalResource() {
        private lateinit var test: String
        // JUnit builds the statement before before() runs, so the method name is already captured
        // when the seeding below branches on it.
        override fun apply(base: Statement, d: Description): Statement = super.apply(base, d).also { test = d.methodName }
        override fun before() {
            server = StubServer.start()
            System.setProperty("valdevik.server", server.url)
            // viewModel()'s factory keeps the first Application it saw; each test has its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // Today's main tasks but the login one were claimed earlier today (read before sign-up, so this model stays idle).
            if (test.startsWith("taskClaimed")) prefs.edit()
                .putStringSet("claimed", GameViewModel(app).tasks.main.map { it.id }.toSet() - LOGIN_TASK.id).commit()
            // Every test but the first-start one gets a saved email and name, which is what lets
            // MainActivity open straight on home instead of the sign-up form; no token is written
            // here.
            if (!test.startsWith("firstStart")) prefs.edit().putString("email", "ada@mail.kz").putString("name", "Ада").commit()
        }
        // Per the rule chain this runs after the inner compose rule has finished with the
        // activity.
        override fun after() = server.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * setUp wraps the compose rule, so its before() runs ahead of the activity launch and its
     * after() after the activity closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setUp).around(compose)

    /**
     * Taken from the activity's ViewModelStore, which returns the instance already stored there,
     * so assertions see the state the screens changed.
     */
    private val vm get() = ViewModelProvider(compose.activity)[GameViewModel::class.java]

    /**
     * Polls for up to ten seconds and throws on timeout; each poll idles the main looper first so
     * coroutines resumed there get to run.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring the Tab role as well keeps another node with the same description from being
     * picked.
     */
    private fun tab(label: String) =
        compose.onNode(hasContentDescription(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * The editable node carrying this label, so input goes to the named field.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Prints what the first screen shows: the README's start command runs this test. */
    @Test fun firstStartShowsSignUpAndSignUpReachesHome() {
        // With no saved email the activity opens on the sign-up form.
        compose.onNodeWithText("Как тебя зовут?").assertExists()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("First screen:\n" + texts.joinToString("\n") { "  $it" })

        // A one-letter name and an address with no dot after the @ both fail validation, and each
        // error text appears.
        field("Имя игрока").performTextInput("А")
        field("Email").performTextInput("ada@mail")
        compose.onNodeWithText("Начать игру").performScrollTo().performClick()
        compose.onNodeWithText("Напиши хотя бы две буквы").assertExists()
        compose.onNodeWithText("Похоже, в адресе ошибка. Пример: player@mail.example").assertExists()

        // performTextInput appends, so the fields now hold a three-letter name and an address
        // ending in .kz, which both pass.
        field("Имя игрока").performTextInput("да")
        field("Email").performTextInput(".kz")
        compose.onNodeWithText("Начать игру").performScrollTo().performClick()
        waitFor("Играть")
        // The token comes back from the server after the screen has switched, so it is polled on
        // its own.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); prefs.getString("token", null) != null }
        assertEquals("ada@mail.kz", prefs.getString("email", null))
        assertNotNull(prefs.getString("recovery", null))
    }

    /**
     * Energy starts at five; opening Wordle and tapping play spends one, leaving four.
     */
    @Test fun gameCostsOneEnergyAndWithNoneOpensEnergyDialog() {
        tab("Игры").performClick()
        compose.onNodeWithText("Вордли").performScrollTo().performClick()
        // Several nodes read Играть once a game is selected; the last one in the tree is the one
        // that just opened.
        compose.onAllNodesWithText("Играть").onLast().performClick()
        compose.onNodeWithText("Вордли").assertExists() // the Wordle screen's header
        assertEquals(4, vm.energy)

        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Spends the remaining four on the UI thread once idle, leaving zero.
        compose.runOnIdle { repeat(4) { vm.startGame() } }
        compose.onNodeWithText("Судоку").performScrollTo().performClick()
        compose.onAllNodesWithText("Играть").onLast().performClick()
        // At zero energy the play tap opens the out-of-energy dialog instead of a game, and the
        // games tab is still in place.
        compose.onNodeWithText("Закончилось электричество").assertExists()
        tab("Игры").assertExists()
    }

    @Test fun taskClaimedAndChestOpened() {
        // The seeded claims leave the login task as the only unclaimed main task, so claiming it
        // readies the chest.
        val coins = vm.coins
        compose.onNodeWithText("Задания").performClick()
        compose.onNodeWithText("Забрать").performScrollTo().performClick()
        compose.onNodeWithText("Открыть").performScrollTo().performClick()
        compose.onNodeWithText("Открыт").assertExists()
        // The difference is exactly one login task plus one chest, whatever the starting balance.
        assertEquals(LOGIN_TASK.coins + CHEST_COINS, vm.coins - coins)
    }

    @Test fun backFromGameLandsOnGamesAndFromTabOnHome() {
        tab("Лавка").performClick()
        compose.waitForIdle()
        // Back from a tab other than home returns to home, recognised by its play button.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        compose.onNodeWithText("Играть").assertExists()

        tab("Игры").performClick()
        compose.onNodeWithText("Wordle EN").performScrollTo().performClick()
        compose.onAllNodesWithText("Играть").onLast().performClick()
        // Energy is full, so play opens the game with no dialog.
        compose.onNode(isDialog()).assertDoesNotExist()
        compose.waitForIdle()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Back from a game lands on the games list, found by a text that list shows.
        compose.onNodeWithText("Угадай слово").assertExists()
    }

    @Test fun switchingToKazakhChangesTheBottomBar() {
        tab("Профиль").performClick()
        // Tabs are matched by content description, so after the switch the Kazakh labels must be
        // present.
        compose.onNodeWithContentDescription("Қазақша").performScrollTo().performClick()
        tab("Басты").assertExists()
        tab("Ойындар").assertExists()
    }
}
