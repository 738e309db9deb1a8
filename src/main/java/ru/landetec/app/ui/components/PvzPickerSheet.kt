package ru.landetec.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.landetec.app.data.PvzPointDto
import ru.landetec.app.ui.theme.LocalBuddyColors

/**
 * The order of this list sets the left-to-right order of the city chips in PvzPickerSheet, and
 * only these cities can be chosen from the sheet.
 */
val OZON_CITIES = listOf(
    "Москва",
    "Санкт-Петербург",
    "Красноярск",
    "Новосибирск",
    "Екатеринбург",
    "Казань",
    "Краснодар",
)

/**
 * The sheet keeps no selection state of its own. City and pickup point highlights change only when
 * the caller passes new selectedCity, selectedPvzId or pvzList values. Tapping a point only calls
 * onPick and does not close the sheet; closing happens through onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PvzPickerSheet(
    selectedCity: String,
    selectedPvzId: String,
    pvzList: List<PvzPointDto>,
    isLoading: Boolean,
    onCityChange: (String) -> Unit,
    onPick: (PvzPointDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // ext supplies app-specific colors such as deliveryGreen from a composition local, while cs
    // holds the standard Material color scheme.
    val ext = LocalBuddyColors.current
    val cs = MaterialTheme.colorScheme
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = cs.surface,
    ) {
        // navigationBarsPadding keeps the content above the system navigation bar, and the extra
        // 20dp bottom padding is added on top of that inset.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
        ) {
            Text(
                "Выбор пункта выдачи (ПВЗ)",
                style = MaterialTheme.typography.headlineSmall,
                color = cs.onSurface,
            )
            Text(
                "Бесплатная доставка по всей России без минимальной суммы",
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                color = ext.deliveryGreen,
                modifier = Modifier.padding(top = 2.dp),
            )
            Spacer(Modifier.height(12.dp))
            // horizontalScroll lets the chip row grow wider than the screen, so all cities stay
            // reachable by swiping.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips follow the order of OZON_CITIES. A selectedCity outside that list leaves
                // every chip unselected. Tapping the current city still calls onCityChange.
                OZON_CITIES.forEach { city ->
                    FilterChip(
                        selected = city == selectedCity,
                        onClick = { onCityChange(city) },
                        label = { Text(city, fontSize = 13.sp) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // While isLoading is true, pvzList is not shown at all. A fixed 160dp box with a
            // spinner keeps the sheet from collapsing to just the header.
            if (isLoading) {
                Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(strokeWidth = 2.5.dp)
                }
            } else {
                // When isLoading is false and pvzList is empty, this list draws nothing and no
                // empty-state message appears.
                LazyColumn(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by pvzId keeps each card's identity stable when the list is replaced.
                    // pvzId values must be unique within pvzList, because LazyColumn rejects
                    // duplicate keys.
                    items(pvzList, key = { it.pvzId }) { pt ->
                        val sel = pt.pvzId == selectedPvzId
                        // The border and background are applied before clickable and padding.
                        // Because padding comes last, the whole card, including its 14dp inner
                        // margin, responds to taps.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .then(
                                    if (sel) {
                                        // The selected card gets a 1.5dp deliveryGreen border and
                                        // a fixed color literal as background, not a value from
                                        // cs.
                                        Modifier
                                            .border(1.5.dp, ext.deliveryGreen, RoundedCornerShape(14.dp))
                                            .background(Color(0xFFF1F8F3), RoundedCornerShape(14.dp))
                                    } else {
                                        // Unselected cards use a thinner 1dp border in the theme
                                        // outline color at 45% alpha over the normal surface
                                        // color.
                                        Modifier
                                            .border(1.dp, cs.outline.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
                                            .background(cs.surface, RoundedCornerShape(14.dp))
                                    },
                                )
                                .clickable { onPick(pt) }
                                .padding(14.dp),
                        ) {
                            // The raw pvzId is shown as the card title, so the same value serves
                            // as both the list key and the visible heading.
                            Text(pt.pvzId, style = MaterialTheme.typography.titleSmall, color = cs.onSurface)
                            // The opening hours are a fixed string shown identically on every
                            // card; nothing here reads hours from pt.
                            Text(
                                "Пн–Вс 9:00–20:00",
                                style = MaterialTheme.typography.labelSmall,
                                color = ext.deliveryGreen,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                            Text(pt.address, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
                            // Every card repeats this same fixed label regardless of the point's
                            // data.
                            Text("Бесплатная доставка", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = ext.deliveryGreen)
                        }
                    }
                }
            }
        }
    }
}
