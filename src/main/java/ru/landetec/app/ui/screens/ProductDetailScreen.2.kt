package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.landetec.app.data.ProductDetailDto
import ru.landetec.app.data.formatRub
import ru.landetec.app.ui.components.CartActionControl
import ru.landetec.app.ui.theme.BuddyExtendedColors
import ru.landetec.app.ui.theme.bounceClick

@Composable
fun ProductDetailBody(
  cs: ColorScheme,
  ext: BuddyExtendedColors,
  cartQty: Int,
  onSetCartQty: (Long, Int, String) -> Unit,
  detail: ProductDetailDto,
  onOpenCartTab: () -> Unit,
) {
  Column(
    Modifier
      .fillMaxWidth()
      .background(cs.surface),
  ) {
    HorizontalDivider(thickness = 0.75.dp, color = ext.hairline)
    Row(
      Modifier
        .fillMaxWidth()
        .navigationBarsPadding()
        .padding(horizontal = 14.dp, vertical = 10.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weighted columns share the width left after the spacing and the checkout button, so the
      // price gets 0.9/2.2 (about 41%) and the cart control 1.3/2.2.
      Column(Modifier.weight(0.9f)) {
        Text(
          formatRub(detail.priceRub),
          color = if (detail.discountPct >= 5) ext.salePrice else cs.onSurface,
          style = MaterialTheme.typography.titleLarge.copy(
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
          ),
        )
        // The no-break space keeps the amount and the ruble sign on one line.
        Text(
          "Доставка в ПВЗ · 0\u00A0₽",
          color = ext.deliveryGreen,
          style = MaterialTheme.typography.labelMedium,
        )
      }
      // Quantity changes from this screen are reported with the "pdp" source tag.
      val onCart = remember(onSetCartQty, detail) {
        { n: Int -> onSetCartQty(detail.id, n, "pdp") }
      }
      // Height 46 matches the checkout button's 46.dp so both line up in the row.
      CartActionControl(
        qty = cartQty,
        onSetQty = onCart,
        modifier = Modifier.weight(1.3f),
        height = 46,
      )
      // The checkout button appears only once the product is in the cart, and it takes width from
      // the two weighted children.
      if (cartQty > 0) {
        Box(
          Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(cs.primary)
            .bounceClick(onClick = onOpenCartTab)
            .padding(horizontal = 14.dp),
          contentAlignment = Alignment.Center,
        ) {
          Text("\u041A \u043E\u043F\u043B\u0430\u0442\u0435", color = cs.onPrimary, style = MaterialTheme.typography.labelLarge)
        }
      }
    }
  }
}
