package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Stateless: the caller must keep the value given to onChange and pass it back in, or the thumb
 * will not move.
 */
@Composable
fun ProbabilitySlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    endLabels: Pair<String, String>? = null,
    steps: Int = 19,
    tooltip: String? = null,
    onChange: (Float) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            HoverTip(tooltip) {
                Text(label, style = MaterialTheme.typography.bodyMedium)
            }
            // Always three decimals, e.g. 0.05 shows as 0.050; the decimal separator follows the
            // default locale.
            Text(String.format("%.3f", value), style = MaterialTheme.typography.bodyMedium)
        }
        // Steps counts stops between the ends, so 19 gives 21 positions, 0.05 apart over 0..1.
        Slider(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            valueRange = range,
            steps = steps
        )
        // The end-label row appears only when both labels are supplied.
        if (endLabels != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    endLabels.first,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    endLabels.second,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
