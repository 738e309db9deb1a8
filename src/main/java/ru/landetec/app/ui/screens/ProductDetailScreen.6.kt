package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.landetec.app.ui.theme.LocalBuddyColors

// Trust-indicator row with an icon, a title and a subtitle.
@Composable
private fun TrustRow(icon: ImageVector, title: String, subtitle: String) {
    val ext = LocalBuddyColors.current
    val cs = MaterialTheme.colorScheme
    // Modifier order matters: clip comes before background so the fill follows the 14.dp rounded
    // corners, and padding comes after background so the 12.dp inset stays inside the filled area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ext.surfaceWell)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null content description makes accessibility services skip the icon, leaving the title
        // and subtitle text to carry the meaning.
        Icon(icon, null, tint = cs.primary, modifier = Modifier.size(20.dp))
        Column {
            // Only weight and size are overridden; the rest of titleMedium still comes from the
            // theme.
            Text(title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold, fontSize = 14.sp))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = ext.textSecondary, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
