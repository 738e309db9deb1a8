package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.landetec.app.data.CheckoutResultDto
import ru.landetec.app.data.formatRub
import ru.landetec.app.ui.theme.LocalBuddyColors

/** Экран после оформления: номер, статус, сумма и пункт выдачи заказа. */
@Composable
fun OrderSuccessScreen(
    result: CheckoutResultDto,
    onContinueShopping: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    Box(Modifier.fillMaxSize().background(cs.background).statusBarsPadding().padding(24.dp), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(84.dp).clip(CircleShape).background(ext.deliveryGreen.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.CheckCircle, null, tint = ext.deliveryGreen, modifier = Modifier.size(52.dp))
            }
            Spacer(Modifier.height(16.dp))
            Text("Заказ принят", style = MaterialTheme.typography.headlineMedium)
            Text("Номер заказа: ${result.orderNumber}", style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 6.dp))
            Column(
                Modifier.padding(vertical = 20.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cs.surface)
                    .border(1.dp, ext.hairline, RoundedCornerShape(16.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Сумма: ${formatRub(result.totalRub)}", style = MaterialTheme.typography.titleLarge)
                Text(result.deliveryCity, style = MaterialTheme.typography.bodyLarge)
                Text(result.pvzAddress, color = ext.textSecondary, style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center)
            }
            Button(onClick = onContinueShopping, modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp)) {
                Text("Продолжить покупки", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
