/*
 * A modal bottom sheet where the user types a barcode or article code, or taps one of the demo
 * codes, and the trimmed code is sent up through onScan. The typed text is the only state kept
 * here. Loading progress and the lookup result belong to the caller and come back in as isLoading
 * and result, which pick one of four views: a spinner, nothing, a not-found line, or a list of
 * matches. Tapping a match reports its slug and then asks the caller to close the sheet.
 */
package ru.landetec.app.ui.components

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.landetec.app.data.BarcodeLookupResult
import ru.landetec.app.data.formatRub
import ru.landetec.app.ui.screens.BuddyProductImage
import ru.landetec.app.ui.theme.LocalBuddyColors

/**
 * Поиск товара по штрихкоду или артикулу: ручной ввод, демо-коды и список найденного.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarcodeLookupSheet(
    isLoading: Boolean,
    result: BarcodeLookupResult?,
    barcodeDemoSkus: List<String>,
    onScan: (String) -> Unit,
    onOpenProduct: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-expanded
    // stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val ext = LocalBuddyColors.current
    val cs = MaterialTheme.colorScheme
    // The field text is remembered only while the sheet stays in composition. Once the caller
    // stops showing the sheet, reopening it starts from an empty field.
    var code by remember { mutableStateOf("") }
    // Blank input is ignored, so an empty field never triggers a lookup.
    val scan = { c: String -> if (c.isNotBlank()) onScan(c.trim()) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = cs.surface,
    ) {
        // navigationBarsPadding keeps the last row clear of the system navigation bar.
        // verticalScroll lets a long match list scroll inside the sheet, because the matches sit
        // in a plain Column rather than a lazy list.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
        ) {
            Text("Поиск по штрихкоду", style = MaterialTheme.typography.headlineSmall, color = cs.onSurface)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("Штрихкод или артикул") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { scan(code) }),
                    modifier = Modifier.weight(1f),
                )
                // Only the button depends on isLoading. The keyboard Search action and the demo
                // chips call scan whether or not a lookup is running.
                Button(onClick = { scan(code) }, enabled = !isLoading) { Text("Найти") }
            }
            if (barcodeDemoSkus.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A chip first puts its code into the field and then looks it up right away,
                    // so the field always shows the code that was searched.
                    barcodeDemoSkus.forEach { sku ->
                        AssistChip(onClick = { code = sku; scan(sku) }, label = { Text(sku, fontSize = 13.sp) })
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // The branches are checked in order, so a running lookup shows the spinner in place of
            // any earlier result. Before the first result arrives, nothing is drawn below the
            // spacer.
            when {
                isLoading -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(strokeWidth = 2.5.dp)
                }
                result == null -> Unit
                // A result with found = false and a found result with an empty item list both show
                // this line. It quotes result.query, the code the result carries, not whatever is
                // in the field now.
                !result.found || result.items.isEmpty() -> Text(
                    "По коду «${result.query}» ничего не найдено",
                    color = ext.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A row click calls onOpenProduct before onDismiss. In the root shell this
                    // pushes the product detail route and then clears the barcode sheet flag, so
                    // the sheet closes over the newly opened product.
                    result.items.forEach { p ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(ext.surfaceWell)
                                .clickable { onOpenProduct(p.slug); onDismiss() }
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            BuddyProductImage(p.imageUrl, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)))
                            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(p.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = cs.onSurface)
                                Text(formatRub(p.priceRub), style = MaterialTheme.typography.labelLarge, color = cs.onSurface)
                            }
                        }
                    }
                }
            }
        }
    }
}
