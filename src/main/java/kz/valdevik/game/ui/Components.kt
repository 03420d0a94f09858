/*
 * Shared Compose building blocks for the game's screens: balance chips, avatar, header, bottom
 * dock, buttons, a language toggle and the energy and difficulty dialogs. Several parts are built
 * from others: the coin, gem and energy chips all call Chip with fixed icons and colours, and the
 * dialogs reuse those chips and the two button styles. The pieces that take a GameViewModel read
 * its energy, timer, balances and language while composing, and send taps back to it through its
 * buy, refill and language methods. The two formatters turn raw numbers into the short texts that
 * the chips and dialogs show.
 */
package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.ENERGY_COIN_PRICE
import kz.valdevik.game.data.ENERGY_FULL_GEM_PRICE
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.MAX_ENERGY
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.UiLang
import kz.valdevik.game.data.tr
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kz.valdevik.game.data.Difficulty

/** Format milliseconds as M:SS, clamped at zero. */
fun formatMs(ms: Long): String {
    // Integer division drops the leftover milliseconds, so 59999 gives 59 and shows "0:59". A
    // negative input such as -3000 gives -3, which is raised to 0 and shown as "0:00".
    val total = (ms / 1000).coerceAtLeast(0L)
    // Minutes are not capped at 59, so 3725 seconds becomes "62:05". Seconds are always two
    // digits, so 125000 ms becomes "2:05".
    return "%d:%02d".format(total / 60, total % 60)
}

/**
 * Format a count with grouping separators, using a narrow no-break space.
 */
fun formatNum(n: Int): String =
    "%,d".format(n).replace(',', '\u202F')

/** Pill showing an icon and a short text on a colored background; tappable when [onClick] is set. */
@Composable
fun Chip(
    icon: ImageVector,
    iconTint: Color,
    text: String,
    background: Color,
    contentColor: Color = Ink,
    contentDescription: String = text,
    onClick: (() -> Unit)? = null,
) {
    // The modifier order sets the look. Clip comes before background, so the fill takes the pill
    // shape (50 percent corners). The tap handler is added only when onClick is given. Merged
    // semantics make a screen reader read contentDescription once instead of the icon and text
    // separately. The final padding sits inside the coloured fill.
    Row(
        Modifier
            .heightIn(min = 36.dp)
            .clip(RoundedCornerShape(50))
            .background(background)
            .then(if (onClick != null) Modifier.pressable(onClick = onClick) else Modifier)
            .semantics(mergeDescendants = true) { this.contentDescription = contentDescription }
            .padding(start = 8.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint is passed apart from contentColor, so an icon can differ in colour from
        // the text beside it.
        GameIcon(icon, iconTint, 18.dp)
        Spacer(Modifier.width(5.dp))
        // The Tabular style goes with balances and timers whose digits change in place.
        Text(
            text,
            color = contentColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Golos,
            style = Tabular,
        )
    }
}

/** Coins balance chip. */
@Composable
fun CoinChip(count: Int, onClick: (() -> Unit)? = null) =
    Chip(
        GameIcons.coin,
        Color(0xFFD99A0B),
        formatNum(count),
        CoinBg,
        CoinInk,
        tr("Монеты: $count", "Тиын: $count"),
        onClick,
    )

/** Gems balance chip. */
@Composable
fun GemChip(count: Int, onClick: (() -> Unit)? = null) =
    Chip(
        GameIcons.gem,
        Color(0xFF3F5BA9),
        formatNum(count),
        GemBg,
        Ink,
        tr("Кристаллы: $count", "Кристалл: $count"),
        onClick,
    )

/** Energy balance chip; shows the countdown to the next point while energy is below 5. */
@Composable
fun EnergyChip(vm: GameViewModel, onClick: (() -> Unit)? = null) {
    // Any value at or above MAX_ENERGY counts as full, so the timer is hidden even if the count
    // somehow goes above the cap.
    val full = vm.energy >= MAX_ENERGY
    // For example, energy 3 with 754000 ms left shows "3  12:34", with two spaces between the
    // count and the timer.
    val text = if (full) "${vm.energy}" else "${vm.energy}  ${formatMs(vm.msToNextEnergy)}"
    Chip(
        GameIcons.bolt,
        EnergyInk,
        text,
        EnergyBg,
        EnergyInk,
        if (full) {
            // The spoken text here has the maximum written as the number 5. It does not read
            // MAX_ENERGY.
            tr("Энергия: ${vm.energy} из 5", "Қуат: ${vm.energy} / 5")
        } else {
            // The visible text is only the number and the timer. The spoken text adds words around
            // the same formatMs value.
            tr("Энергия: ${vm.energy}, следующая через ${formatMs(vm.msToNextEnergy)}", "Қуат: ${vm.energy}, келесісі ${formatMs(vm.msToNextEnergy)} кейін")
        },
        onClick,
    )
}

/**
 * Avatar: an emoji in a circle with a colored ring.
 * Tappable when [onClick] is set.
 */
@Composable
fun AvatarBubble(emoji: String, size: Dp, ringColor: Color = Color.White, onClick: (() -> Unit)? = null) {
    // The ring is one sixteenth of the bubble size, so a 48.dp avatar gets a 3.dp border. The
    // border comes after background, so it is drawn over the fill at the clipped edge.
    val base = Modifier
        .size(size)
        .clip(CircleShape)
        .background(Color(0xFFFBE3C8))
        .border(size / 16, ringColor, CircleShape)
    // The click handler and the "Профиль" description are added only for a tappable avatar. A
    // plain avatar has neither.
    val tappable = if (onClick != null) {
        Modifier.pressable(onClick = onClick).semantics { contentDescription = "Профиль" }
    } else Modifier
    Box(base.then(tappable), contentAlignment = Alignment.Center) {
        // The emoji's font size is half the bubble size, read as a plain number: 48.dp gives
        // 24.sp.
        Text(emoji, fontSize = (size.value * 0.5f).sp)
    }
}

/**
 * Screen title bar with an optional back button, optional subtitle and trailing actions.
 * The title is centred when a back button is shown.
 */
@Composable
fun ScreenHeader(
    title: String,
    onBack: (() -> Unit)?,
    subtitle: String? = null,
    actions: @Composable () -> Unit = {},
) {
    // All three parts are children of one Box and are placed with align. No part takes up space
    // that pushes another aside.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Bg)
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .heightIn(min = 48.dp),
    ) {
        // The back target is a fixed 48.dp circle with Button role and a translated description,
        // shown only when onBack is not null.
        if (onBack != null) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .size(48.dp)
                    .clip(CircleShape)
                    .pressable(onClick = onBack)
                    .semantics {
                        contentDescription = tr("Назад", "Артқа")
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                GameIcon(GameIcons.back, Ink, 24.dp)
            }
        }
        // With a back button, the title column is centred over the whole width and has no start
        // padding. Without one, it starts at the left edge plus 12.dp.
        Column(
            Modifier
                .align(if (onBack != null) Alignment.Center else Alignment.CenterStart)
                .padding(
                    start = if (onBack != null) 0.dp else 12.dp,
                ),
            horizontalAlignment = if (onBack != null) {
                Alignment.CenterHorizontally
            } else {
                Alignment.Start
            },
        ) {
            Text(title, style = Type.title)
            if (subtitle != null) Text(subtitle, color = Muted, style = Type.caption)
        }
        // Actions are always placed at the end, 8.dp in, whether or not a back button is shown.
        Box(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)) {
            actions()
        }
    }
}

/** Small section label above a group of cards. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 20.dp, top = 24.dp, bottom = 10.dp),
        style = Type.heading,
    )
}

/**
 * Bottom navigation dock with the tabs that are in the nav.
 * A current tab outside the nav highlights [Tab.HOME].
 */
@Composable
fun BottomNav(current: Tab, onSelect: (Tab) -> Unit, modifier: Modifier = Modifier) {
    // Tabs not in the dock, such as detail screens, light up HOME. A dock item is always shown as
    // selected.
    val shownTab = if (current.inNav) current else Tab.HOME
    // The caller's modifier comes first, so outer spacing it adds lies outside the navigation-bar
    // inset and the dark pill.
    Row(
        modifier
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(30.dp))
            .background(Dark)
            .stitched(Color.White.copy(alpha = .18f), 30.dp, 4.dp, 1.dp)
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dock items follow the declaration order of Tab, keeping only entries whose inNav is
        // true. Each item gets weight 1f, so all items are equal in width.
        Tab.entries.filter { it.inNav }.forEach { tab ->
            val selected = tab == shownTab
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 54.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(if (selected) Coin else Color.Transparent)
                    .pressable(onClick = { onSelect(tab) })
                    .semantics {
                        role = Role.Tab
                        contentDescription = tab.label
                    }
                    .padding(vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Unselected items use the same white at 72 percent alpha for both icon and label.
                // The selected item switches both to Ink on the Coin fill.
                GameIcon(
                    tab.icon,
                    if (selected) Ink else Color.White.copy(alpha = .72f),
                    22.dp,
                )
                Spacer(Modifier.height(3.dp))
                // maxLines = 1 keeps labels on one line in narrow equal-width slots.
                Text(
                    tab.label,
                    color = if (selected) Ink else Color.White.copy(alpha = .72f),
                    fontSize = 11.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    fontFamily = Golos,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Dialog explaining energy, with options to buy one point or refill it. */
@Composable
fun EnergyDialog(vm: GameViewModel, onDismiss: () -> Unit) {
    // The dialog shows the current energy state and offers two ways to get more: spend coins on
    // one point, or spend gems to refill.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Закончилось электричество", "Қуат таусылды")) },
        text = {
            Column {
                Text(
                    tr(
                        "Каждая игра стоит одну молнию. Молнии копятся сами: одна за 20 минут, до пяти.",
                        "Әр ойын бір найзағай тұрады. Найзағайлар өздігінен жиналады: 20 минутта біреуі, беске дейін.",
                    ),
                    style = Type.body,
                )
                // The countdown line appears only while energy is below MAX_ENERGY. A full meter
                // has no next point to wait for.
                if (vm.energy < MAX_ENERGY) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        tr("Следующая через ${formatMs(vm.msToNextEnergy)}", "Келесісі ${formatMs(vm.msToNextEnergy)} кейін"),
                        color = EnergyInk,
                        style = Type.bodyStrong.merge(Tabular),
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The balances are shown without onClick, so inside the dialog they are
                    // display only.
                    CoinChip(vm.coins)
                    GemChip(vm.gems)
                }
            }
        },
        containerColor = Color.White,
        confirmButton = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Enabling compares the balance with ENERGY_COIN_PRICE. The dialog closes only
                // when buyEnergyForCoins returns true, so a purchase that fails leaves it open.
                PrimaryButton(
                    tr("Купить 1 за 40 монет", "40 тиынға 1 сатып алу"),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = vm.coins >= ENERGY_COIN_PRICE,
                ) { if (vm.buyEnergyForCoins()) onDismiss() }
                // In the same way, the gem button is enabled by ENERGY_FULL_GEM_PRICE, and the
                // dialog closes only when refillEnergyForGems returns true.
                SecondaryButton(
                    tr("Заполнить за 30 кристаллов", "30 кристалға толтыру"),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = vm.gems >= ENERGY_FULL_GEM_PRICE,
                ) { if (vm.refillEnergyForGems()) onDismiss() }
                // "Later" only dismisses and changes no state.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(tr("Позже", "Кейінірек")) }
            }
        },
    )
}

/**
 * Primary call-to-action button.
 */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Primary,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When disabled, the fill drops to 35 percent alpha and the stitched edge to 20 percent, and
    // the enabled flag goes to pressable. The button still takes the same space.
    Box(
        modifier
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) color else color.copy(alpha = .35f))
            // Stitched edge, dimmer when disabled.
            .stitched(Color.White.copy(alpha = if (enabled) .45f else .2f), 16.dp, 4.dp, 1.2.dp)
            .pressable(enabled = enabled, onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is always white and centred, so long texts wrap inside the button instead of
        // being cut off.
        Text(text, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = Type.bodyStrong)
    }
}

/** Secondary action: outline button. */
@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Unlike PrimaryButton, this button keeps a white fill when disabled. Only the border (Line)
    // and the label (Muted) change.
    Box(
        modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.5.dp, if (enabled) Ink.copy(alpha = .85f) else Line, RoundedCornerShape(16.dp))
            .pressable(enabled = enabled, onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) Ink else Muted, textAlign = TextAlign.Center, style = Type.bodyStrong)
    }
}

/**
 * Small segmented language toggle bound to [GameViewModel.uiLang].
 */
@Composable
fun LangSwitch(vm: GameViewModel, modifier: Modifier = Modifier) {
    // There is one equal-width segment for each UiLang entry.
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is worked out again on every composition from vm.uiLang, so the highlight
        // follows the view model, not local state.
        UiLang.entries.forEach { lang ->
            val selected = lang == vm.uiLang
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) Ink else Color.Transparent)
                    .pressable(onClick = { vm.chooseUiLang(lang) })
                    .semantics {
                        // The selected flag is exposed in semantics, so a screen reader can tell
                        // which language is active, not only its label.
                        role = Role.Button
                        this.selected = selected
                        contentDescription = lang.label
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    lang.label,
                    color = if (selected) Color.White else Ink,
                    style = Type.bodyStrong,
                )
            }
        }
    }
}

/**
 * Difficulty picker shown before a game: one chip per difficulty, the chosen one's hint, how to
 * play, then Play with the chosen difficulty.
 */
@Composable
fun DifficultyDialog(
    title: String,
    current: Difficulty,
    hint: (Difficulty) -> String,
    onPick: (Difficulty) -> Unit,
    onDismiss: () -> Unit,
    howTo: List<String>,
) {
    // The chosen difficulty starts from current on first composition only. Later changes to
    // current do not reset it while the dialog stays composed.
    var chosen by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = Type.title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip changes only the local choice. Nothing reaches onPick until
                    // Play is pressed.
                    for (d in Difficulty.entries) {
                        Text(
                            d.title,
                            color = if (d == chosen) Color.White else Ink,
                            style = Type.bodyStrong,
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (d == chosen) Accent else AccentSoft)
                                .pressable { chosen = d }
                                .semantics { selected = d == chosen }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The hint and points label follow the chosen difficulty, so they change as soon
                // as another chip is tapped.
                Text(hint(chosen), color = Muted, style = Type.small)
                Text(chosen.pointsLabel, color = Muted, style = Type.caption)
                // The text area scrolls, so a long list of steps can fit in the dialog.
                HowToBlock(howTo)
            }
        },
        confirmButton = {
            PrimaryButton(tr("Играть", "Ойнау"), Modifier.fillMaxWidth()) { onPick(chosen) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена", "Бас тарту")) } },
        containerColor = Color.White,
    )
}

/** "How to play": a heading and the numbered steps of a game's rules. */
@Composable
fun HowToBlock(steps: List<String>) {
    // Padding before the clip gives space above the card. The padding after the background is the
    // card's inner padding.
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp).clip(RoundedCornerShape(16.dp)).background(Surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(tr("Как играть", "Қалай ойнайды"), style = Type.bodyStrong)
        // Steps are numbered from 1 in list order. An empty list shows only the heading.
        steps.forEachIndexed { i, step -> Text("${i + 1}. $step", color = Muted, style = Type.small) }
    }
}

/** What a finished game paid: the coins, always (even +0), and the gems. */
@Composable
fun RewardRow(reward: Reward) {
    // The coin amount is always shown with a plus sign, so zero is shown as " +0".
    Row(verticalAlignment = Alignment.CenterVertically) {
        GameIcon(GameIcons.coin, Color(0xFFD99A0B), 22.dp)
        Text(" +${reward.coins}", style = Type.title.merge(tabular))
        // The gem part, with its 16.dp gap, is added only when gems is above zero.
        if (reward.gems > 0) {
            Spacer(Modifier.width(16.dp))
            GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 22.dp)
            Text(" +${reward.gems}", style = Type.title.merge(tabular))
        }
    }
}
