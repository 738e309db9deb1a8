package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.landetec.app.data.ProductDetailDto
import ru.landetec.app.data.formatRub
import ru.landetec.app.ui.theme.BuddyExtendedColors
import ru.landetec.app.ui.theme.starAmber

// One item of the product screen: the article line, the title, the price block, the trust rows,
// the description and the attribute table.
@Composable
private fun LazyItemScope.ProductDetailItem(
    detail: ProductDetailDto,
    cs: ColorScheme,
    ext: BuddyExtendedColors,
) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Артикул: ${detail.sku}", color = ext.textMuted, style = MaterialTheme.typography.bodySmall)
            // The rating is hidden when there are no reviews, so a new product never shows a zero
            // rating. ratingAvg is printed exactly as it arrives.
            if (detail.reviewCount > 0) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    Icon(Icons.Rounded.Star, null, Modifier.size(14.dp), tint = starAmber)
                    Text("${detail.ratingAvg} (${detail.reviewCount})", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(detail.title, color = cs.onSurface, style = MaterialTheme.typography.headlineSmall.copy(fontSize = 20.sp, lineHeight = 25.sp))
        Spacer(Modifier.height(12.dp))

        // Price block
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(ext.surfaceWell)
                .padding(14.dp),
        ) {
            // Bottom alignment makes the smaller struck price sit on the same bottom edge as the
            // larger current price.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    formatRub(detail.priceRub),
                    color = if (detail.discountPct >= 5) ext.salePrice else cs.onSurface,
                    style = MaterialTheme.typography.headlineMedium.copy(fontSize = 27.sp),
                )
                // The struck-through old price appears only when it is above the current price. A
                // missing, equal or lower old price hides it.
                if (detail.oldPriceRub != null && detail.oldPriceRub > detail.priceRub) {
                    Text(
                        formatRub(detail.oldPriceRub),
                        color = ext.textMuted,
                        style = MaterialTheme.typography.bodyLarge.copy(textDecoration = TextDecoration.LineThrough, fontFeatureSettings = "tnum"),
                    )
                }
            }
            if (detail.kitQty > 1) {
                // Shown only for kits of two or more, which also keeps a kitQty of zero out of the
                // divisor. The per-unit price is marked "~" as approximate: priceRub 900 with
                // kitQty 3 shows "~300 / шт.".
                Text(
                    "Комплект ${detail.kitQty}\u00a0шт. (~${formatRub(detail.priceRub / detail.kitQty)} / шт.) + скидка 3% в корзине",
                    color = cs.primary,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // Trust rows
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TrustRow(Icons.Rounded.LocalShipping, "Бесплатная доставка в ПВЗ", "Доставим бесплатно в удобный пункт выдачи по всей РФ (2–7 дней)")
            // This is the only trust row that uses product data. The other three rows are fixed
            // text.
            TrustRow(Icons.Rounded.Storefront, detail.sellerBadge, "Проверенный ассортимент маркетплейса LandeTec")
            TrustRow(Icons.Rounded.Shield, "Гарантия и возврат 7 дней", "Официальный чек (54-ФЗ) и бумажная памятка в посылке")
            TrustRow(Icons.Rounded.CreditCard, "Карты МИР / Visa / MC, СБП, SberPay", "Промокод WELCOME10 даёт −10% на первый заказ")
        }

        // Description
        if (detail.description.isNotBlank()) {
            // The spacer sits inside the check, so a blank description leaves no gap before the
            // attribute table.
            Spacer(Modifier.height(18.dp))
            Text("Описание", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text(detail.description, color = cs.onSurface.copy(alpha = 0.88f), style = MaterialTheme.typography.bodyLarge)
        }
        // Attributes
        if (detail.attributes.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Text("Характеристики", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            detail.attributes.forEach { a ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both cells take equal weight, so a long name or value wraps within its half
                    // instead of pushing the other cell off the row.
                    Text(a.name, color = ext.textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(12.dp))
                    Text(a.value, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
                }
                // A divider follows every attribute row, including the last one.
                Box(Modifier.fillMaxWidth().height(1.dp).background(ext.hairline))
            }
        }
    }
}
