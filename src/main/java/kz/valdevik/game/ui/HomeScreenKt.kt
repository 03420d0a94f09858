package kz.valdevik.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

private val Sky = Color(0xFFBFE2F2)
private val FarRidge = Color(0xFFA3BDD2)
private val Rock = Color(0xFF5F7FA0)
private val Steppe = Color(0xFF8DBF6E)
private val SteppeDeep = Color(0xFF6FA85A)

@Composable
fun HomeScreen(vm: GameViewModel, onTab: (Tab) -> Unit, onEnergy: () -> Unit) {
    // Staged intro: runs only while vm.homeIntroPlayed is unset; later visits
    // start with every stage fully shown.
    val enter = remember { List(3) { Animatable(if (vm.homeIntroPlayed) 1f else 0f) } }
    // Keyed on Unit, so this runs once each time the screen enters composition. The flag is set
    // before the animations start, so leaving mid-intro never replays it. On later visits the
    // animatables already start at 1f.
    LaunchedEffect(Unit) {
        if (!vm.homeIntroPlayed) {
            vm.homeIntroPlayed = true
            enter.forEachIndexed { i, a -> launch {
                // The stages are staggered by 160 ms after a 50 ms lead: they start at 50, 210 and
                // 370 ms. Each lasts 480 ms, so the last one settles at 850 ms.
                delay(50L + i * 160L)
                a.animateTo(1f, tween(480, easing = AOutBack))
            } }
        }
    }
    Column(
        Modifier.fillMaxSize().background(Bg)
            .verticalScroll(rememberScrollState())
    ) {
        // Hero: mountain map with the top bar and title
        Box(
            Modifier.fillMaxWidth().height(520.dp)
                .clip(RoundedCornerShape(bottomEnd = 28.dp, bottomStart = 28.dp))
        ) {
            MountainMap(vm)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                AvatarBubble(vm.avatar, size = 48.dp, onClick = { onTab(Tab.PROFILE) })
                Spacer(Modifier.weight(1f))
                // Top alignment keeps the chips level even if one of them is taller.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    CoinChip(vm.coins, onClick = { onTab(Tab.SHOP) })
                    GemChip(vm.gems, onClick = { onTab(Tab.SHOP) })
                    EnergyChip(vm, onClick = onEnergy)
                }
            }
            stage(Modifier.padding(start = 20.dp, top = 76.dp), enter, 0).let { stageModifier ->
                Column(stageModifier) {
                    Text("Ойтау", style = Type.display, fontSize = 44.sp)
                    Spacer(Modifier.height(6.dp))
                    RamHornOrnament(Primary, Modifier.width(120.dp).height(18.dp))
                    Spacer(Modifier.height(8.dp))
                    // At 5 or more games the day counts. Using >= keeps the done message once the
                    // count passes 5. Below that, the count is shown out of 5.
                    Text(
                        if (vm.todaySteps >= 5) tr("День засчитан ✓", "Күн есептелді ✓")
                        else tr("Сегодня: ${vm.todaySteps} из 5 игр", "Бүгін: ${vm.todaySteps} / 5 ойын"),
                        style = Type.caption, color = Ink.copy(alpha = 0.8f)
                    )
                }
            }
        }

        // Quick actions
        Column(Modifier.padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(18.dp))
            PrimaryButton(
                text = tr("Играть", "Ойнау"),
                modifier = stage(Modifier.fillMaxWidth(), enter, 1),
                onClick = { onTab(Tab.GAMES) },
            )
            Spacer(Modifier.height(10.dp))
            // IntrinsicSize.Min together with each tile's fillMaxHeight gives both tiles the
            // height of the taller one, whichever subtitle wraps.
            Row(
                stage(Modifier.fillMaxWidth().height(IntrinsicSize.Min), enter, 2),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The "done" figure counts only main tasks already claimed, out of the main list's
                // size.
                val doneBase = vm.tasks.main.count { it.id in vm.claimed }
                // The claimable figure spans all tasks, not just main ones. A ready chest adds
                // one, so the tile can glow even when every task is claimed.
                val claimable = vm.tasks.all.count { vm.canClaim(it) } + (if (vm.chestReady) 1 else 0)
                QuickTile(GameIcons.Tasks, tr("Задания", "Тапсырмалар"),
                    if (claimable > 0) tr("Можно забрать: $claimable", "Алуға болады: $claimable")
                    else tr("Готово $doneBase из ${vm.tasks.main.size}", "Орындалды: $doneBase / ${vm.tasks.main.size}"),
                    modifier = Modifier.weight(1f).fillMaxHeight(), glow = claimable > 0) { onTab(Tab.TASKS) }
                QuickTile(GameIcons.Shop, tr("Лавка", "Дүкен"),
                    tr("Аватары, молнии", "Аватарлар, найзағайлар"),
                    modifier = Modifier.weight(1f).fillMaxHeight()) { onTab(Tab.SHOP) }
            }
            Spacer(Modifier.height(24.dp))
            SeasonStatusCard(vm) { onTab(Tab.SHOP) }

            Spacer(Modifier.height(16.dp))
            SummitCard(vm) { onTab(Tab.RATING) }
            Spacer(Modifier.height(28.dp))
            Text(tr("Задания на сегодня", "Бүгінгі тапсырмалар"), style = Type.title)
            Spacer(Modifier.height(4.dp))
            Text(tr("Каждый день новые. За все пять — сундук.",
                "Күн сайын жаңа. Бесеуі үшін — сандық."),
                style = Type.small, color = Muted)
            Spacer(Modifier.height(14.dp))
            TaskList(vm, chestOnly = true)

            Spacer(Modifier.height(110.dp))
        }
    }
}
