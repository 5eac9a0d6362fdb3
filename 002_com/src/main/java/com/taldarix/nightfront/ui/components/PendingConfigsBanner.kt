/*
 * Shows a single row for configs that are still pending. On the left is a one-line summary from
 * OpenStatusMessages, whose hover tip lists the per-config lines. Two text buttons follow, and
 * their click callbacks are passed straight through to the caller. The button contents come from
 * PendingConfigsBannerLambdas, and each button carries its own explanatory tip.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.OpenStatusMessages
import com.taldarix.nightfront.ui.PendingConfig

/**
 * Banner for configs that are still pending, with actions to retry opening
 * them or to forget them; the description and both actions carry tooltips.
 */
@Composable
internal fun PendingConfigsBanner(
    pending: List<PendingConfig>,
    onTryAgain: () -> Unit,
    onForget: () -> Unit,
) {
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .padding(start = 18.dp, top = 2.dp, end = 8.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the summary only the width the two unweighted buttons leave, so long text
        // is cut with an ellipsis instead of pushing the buttons off the row.
        Box(Modifier.weight(1f)) {
            HoverTip(OpenStatusMessages.describeLines(pending)) {
                Text(
                    OpenStatusMessages.describeOpening(pending),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The buttons keep their natural width and sit after the summary, 6 dp apart as set by the
        // row's arrangement.
        HoverTip(
            "Try to open these configs now. NightFront also keeps trying on its own.",
        ) { TextButton(onTryAgain, content = PendingConfigsBannerLambdas.tryAgainButton) }
        HoverTip(
            "Stop reopening these configs at launch. The files are not touched.",
        ) { TextButton(onForget, content = PendingConfigsBannerLambdas.forgetButton) }
    }
}
