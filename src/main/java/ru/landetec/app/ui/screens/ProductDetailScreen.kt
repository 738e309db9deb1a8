package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.landetec.app.state.BuddyUiState
import ru.landetec.app.ui.theme.LocalBuddyColors

@Composable
fun ProductDetailScreen(
    state: BuddyUiState,
    onBack: () -> Unit,
    onOpenProduct: (String, String) -> Unit,
    onSetCartQty: (Int, Int, String) -> Unit,
    onToggleFav: (Int) -> Unit,
    onOpenCartTab: () -> Unit,
    onRetry: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    // Created here and handed to the content so its coroutines follow this screen's composition.
    val scope = rememberCoroutineScope()
    val detail = state.pdp

    // The spinner replaces the screen only on a first load; while reloading with a product already
    // present, the existing content stays visible.
    if (state.pdpLoading && detail == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(cs.background),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(strokeWidth = 3.dp) }
        return
    }

    // Reached when loading has finished or not started without a product, so either an error or
    // the fallback text is shown with a retry button.
    if (detail == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(cs.background)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = state.pdpError ?: "Товар не найден", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onRetry) { Text("Повторить") }
            }
        }
        return
    }

    // A locally changed quantity takes precedence over the one reported with the product.
    val cartQty = state.cartQtyMap[detail.id] ?: detail.inCartQty
    val isFav = detail.id in state.favIds
    val gallery = detail.gallery
    // The pager always gets at least one page, so an empty gallery still yields a single page
    // instead of zero.
    val pagerState = rememberPagerState(pageCount = { gallery.size.coerceAtLeast(1) })

    Scaffold(
        bottomBar = {
            ProductDetailBottomBar(cs, ext, cartQty, onSetCartQty, detail, onOpenCartTab)
        },
        containerColor = cs.background,
    ) { padding ->
        ProductDetailContent(
            ext,
            pagerState,
            gallery,
            detail,
            onBack,
            onToggleFav,
            isFav,
            cs,
            scope,
            state,
            onOpenProduct,
            onSetCartQty,
            padding,
        )
    }
}
