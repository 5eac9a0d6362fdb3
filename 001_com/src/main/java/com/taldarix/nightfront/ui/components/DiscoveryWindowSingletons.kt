/*
 * Keeps the fixed text and tip content that the Discovery window's controls place in their slots,
 * one shared lambda per slot. Most are RowScope lambdas, the shape a row-slot content parameter
 * expects. Each tip pairs a private receiverless label, passed to InfoTip as its content, with a
 * public RowScope wrapper. Only the search button and the catalog-fetch label read CatalogState,
 * and they read it when they are composed.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.mosaic.CatalogState

/**
 * Composable lambdas of the Discovery window that capture nothing, held once
 * so they are not created again on every recomposition.
 */
internal object DiscoveryWindowSingletons {
    val wholeSkyLabel: @Composable RowScope.() -> Unit = {
        Text("Whole sky", style = MaterialTheme.typography.labelSmall)
    }

    val searchButtonContent: @Composable RowScope.() -> Unit = {
        // A small spinner in front of the label while a search is running
        if (CatalogState.isSearching()) {
            // While searching, the 16 dp spinner and the 6 dp spacer after it put 22 dp of content
            // in front of the label.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(6.dp))
        }
        Text("Search")
    }

    /**
     * It has no receiver because InfoTip takes it as content. It shows Refresh instead of Fetch
     * once CatalogState reports that catalogs are present.
     */
    private val fetchCatalogsLabel: @Composable () -> Unit = {
        Text(if (CatalogState.hasCatalogs()) "Refresh catalogs" else "Fetch catalogs")
    }

    val fetchCatalogsTip: @Composable RowScope.() -> Unit = {
        InfoTip("Download the catalogs Discovery searches", content = fetchCatalogsLabel)
    }

    val showOnSkyMapLabel: @Composable RowScope.() -> Unit = {
        Text("Show results on Sky map")
    }

    val nameFilterHint: @Composable () -> Unit = {
        Text("Narrow the results by name")
    }

    /**
     * Clear, All and None use labelSmall, as Whole sky does, while Frame and the tip labels use
     * labelMedium.
     */
    val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear", style = MaterialTheme.typography.labelSmall)
    }

    val selectAllLabel: @Composable RowScope.() -> Unit = {
        Text("All", style = MaterialTheme.typography.labelSmall)
    }

    val selectNoneLabel: @Composable RowScope.() -> Unit = {
        Text("None", style = MaterialTheme.typography.labelSmall)
    }

    val frameLabel: @Composable RowScope.() -> Unit = {
        Text("Frame", style = MaterialTheme.typography.labelMedium)
    }

    private val astroBinLabel: @Composable () -> Unit = {
        Text("AstroBin", style = MaterialTheme.typography.labelMedium)
    }

    /**
     * This uses the same pairing as fetchCatalogsTip: the message string goes to InfoTip together
     * with the private astroBinLabel as its content.
     */
    val astroBinTip: @Composable RowScope.() -> Unit = {
        InfoTip("Images of it on AstroBin", content = astroBinLabel)
    }

    private val plannedLabel: @Composable () -> Unit = {
        Text("+ Planned", style = MaterialTheme.typography.labelMedium)
    }

    val addToPlannedTip: @Composable RowScope.() -> Unit = {
        InfoTip("Add it to your Planned list", content = plannedLabel)
    }
}
