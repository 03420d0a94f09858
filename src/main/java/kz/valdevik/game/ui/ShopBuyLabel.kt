package kz.valdevik.game.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import kz.valdevik.game.data.Avatar
import kz.valdevik.game.data.tr

@Composable
private fun RowScope.ShopBuyLabel(a: Avatar) {
    // Both language variants take the price from the same avatar.
    Text(tr("Купить за ${a.price}", "Сатып алу: ${a.price}"), fontWeight = FontWeight.Bold)
}
