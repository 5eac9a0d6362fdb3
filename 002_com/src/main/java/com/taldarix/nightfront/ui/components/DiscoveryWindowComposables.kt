/*
 * Holds ready-made composable lambdas that supply the inner content of buttons, chips and hint
 * texts, for callers to pass into content slots. The RowScope lambdas fit row-based slots such as
 * button and chip content, while the plain lambdas are standalone texts. Only the search and
 * refresh lambdas read CatalogViewModel state, and they read it each time they compose, so their
 * output follows that state.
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
import com.taldarix.nightfront.ui.CatalogViewModel
import com.taldarix.nightfront.ui.HelpText

/**
 * Because these are vals of an object, each lambda is created once and the same instance is shared
 * by every caller.
 */
object DiscoveryWindowComposables {
  val wholeSkyContent: @Composable RowScope.() -> Unit = {
    Text("Whole sky", style = MaterialTheme.typography.labelSmall)
  }
  val searchButtonContent: @Composable RowScope.() -> Unit = {
    // Spinner shown ahead of the label while a search is running
    if (CatalogViewModel.searching) {
      // Kept small, at 16dp with a 2dp stroke, so it fits beside the label text in the button row,
      // and drawn in onPrimary to match the default content color of a filled Material button.
      CircularProgressIndicator(
        Modifier.size(16.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        strokeWidth = 2.dp,
      )
      // The gap exists only together with the spinner, so an idle button shows the label alone
      // with no leading offset.
      Spacer(Modifier.width(6.dp))
    }
    Text("Search")
  }
  /**
   * Reads hasObjects on every composition: "Fetch" before any objects are held, "Refresh"
   * afterwards.
   */
  val refreshButtonContent: @Composable RowScope.() -> Unit = {
    Text(if (CatalogViewModel.hasObjects) "Refresh catalogs" else "Fetch catalogs")
  }
  val skyMapButtonContent: @Composable RowScope.() -> Unit = {
    Text("Show results on Sky map")
  }
  val searchHintContent: @Composable () -> Unit = {
    Text(
      "Search needs the rig's field: set focal length, sensor size (px) and pixel size on the Imaging System page.",
      color = MaterialTheme.colorScheme.error,
      style = MaterialTheme.typography.bodySmall,
    )
  }
  val weatherHintContent: @Composable () -> Unit = {
    Text(
      "Weather is not in this ranking: no climate data for this " +
        "site (fetch it on the Site page).",
      color = MaterialTheme.colorScheme.tertiary,
      style = MaterialTheme.typography.bodySmall,
    )
  }
  /**
   * The format "%.0f" prints 4.0 with no decimals, giving "4", which is the text handed to
   * HelpText.reachNote.
   */
  val fourLabelContent: @Composable () -> Unit = {
    Text(
      HelpText.reachNote(String.format("%.0f", 4.0)),
      color = MaterialTheme.colorScheme.tertiary,
      style = MaterialTheme.typography.bodySmall,
    )
  }
  val narrowHintContent: @Composable () -> Unit = {
    Text("Narrow the results by name")
  }
  val clearButtonContent: @Composable RowScope.() -> Unit = {
    Text("Clear", style = MaterialTheme.typography.labelSmall)
  }
  val allChipContent: @Composable RowScope.() -> Unit = {
    Text("All", style = MaterialTheme.typography.labelSmall)
  }
  val noneChipContent: @Composable RowScope.() -> Unit = {
    Text("None", style = MaterialTheme.typography.labelSmall)
  }
  val frameChipContent: @Composable RowScope.() -> Unit = {
    Text("Frame", style = MaterialTheme.typography.labelMedium)
  }
  val astroBinChipContent: @Composable RowScope.() -> Unit = {
    Text("AstroBin", style = MaterialTheme.typography.labelMedium)
  }
  val plannedChipContent: @Composable RowScope.() -> Unit = {
    Text("+ Planned", style = MaterialTheme.typography.labelMedium)
  }
  val catalogHintContent: @Composable () -> Unit = {
    Text(
      "Fetch catalogs downloads them once; searching then works offline.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
