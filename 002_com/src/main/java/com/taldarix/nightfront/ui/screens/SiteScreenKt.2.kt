package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.DialogMessages
import com.taldarix.nightfront.ui.SiteScreenState
import com.taldarix.nightfront.ui.components.ColumnHeader
import com.taldarix.nightfront.ui.components.HoverTip

// Column weights here must match the ones used by SiteListRow.
@Composable
private fun SitesHeaderRow() = Row(
    Modifier
        .fillMaxWidth()
        .padding(horizontal = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    ColumnHeader("Site", "The site's name; click a row to plan for it and edit it below", Modifier.weight(0.26f))
    ColumnHeader("Latitude", "Degrees north (N) or south (S) of the equator", Modifier.weight(0.14f))
    ColumnHeader("Longitude", "Degrees east (E) or west (W) of Greenwich", Modifier.weight(0.15f))
    ColumnHeader(
        "Floor",
        "What sets the lowest altitude here: a horizon file, or Min Altitude",
        Modifier.weight(0.13f),
    )
    // These two spacers hold the place of the badge column (0.2) and the remove column (0.12), so
    // the six header weights sum to 1.0 like the row's.
    Spacer(Modifier.weight(0.2f))
    Spacer(Modifier.weight(0.12f))
}

@Composable
private fun SiteListRow(
    row: SiteScreenState.SiteRow,
    onSelect: () -> Unit,
    onMakeHome: () -> Unit,
    onRemove: () -> Unit,
) = Row(
    Modifier
        .fillMaxWidth()
        .then(
            if (row.isViewed) {
                // The background comes before clickable and padding, so the highlight fills the
                // whole row, including its padding.
                Modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
            } else {
                Modifier
            }
        )
        .clickable(onClick = onSelect)
        .padding(horizontal = 6.dp, vertical = 2.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // Kept to one line so a long name cannot make this row taller than the others.
    Text(row.name, Modifier.weight(0.26f), overflow = TextOverflow.Ellipsis, maxLines = 1)
    // Monospace keeps the coordinate digits lined up from row to row.
    Text(
        DialogMessages.formatLatitude(row.latitude),
        Modifier.weight(0.14f),
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        DialogMessages.formatLongitude(row.longitude),
        Modifier.weight(0.15f),
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        row.title,
        Modifier.weight(0.13f),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface,
    )
    // Home and the make-home button are mutually exclusive, so this slot shows at most two items:
    // Home with Viewed, or Viewed with the button.
    Row(Modifier.weight(0.2f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (row.isHome) SitePill("Home", MaterialTheme.colorScheme.primary)
        if (row.isViewed) SitePill("Viewed", MaterialTheme.colorScheme.secondary)
        if (!row.isHome) HoverTip("Make this the site older NightFront builds plan at") {
            IconButton(onClick = onMakeHome) {
                Icon(Icons.Outlined.Home, contentDescription = "Old home site")
            }
        }
    }
    // Giving the weight to a Box keeps the remove column the same width on every row.
    Box(Modifier.weight(0.12f)) {
        HoverTip("Remove this site from the config") {
            IconButton(onClick = onRemove) {
                Icon(Icons.Outlined.Delete, contentDescription = "Remove ${row.name}")
            }
        }
    }
}
