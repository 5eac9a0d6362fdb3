package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import com.taldarix.nightfront.skymap.SkyObjectLookup
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Object search presenter: lookup runs off the main thread via [io]; a hit
 * hands off to [jump] and sets a summary status, a miss a "not found" status.
 */
internal class ObjectFinder(
    private val lookup: (String) -> SkyObjectLookup.Result?,
    private val jump: (SkyObjectLookup.Result) -> Unit,
    private val onFound: () -> Unit,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    var query by mutableStateOf("")
    var status by mutableStateOf<String?>(null)
        private set
    var isSearching by mutableStateOf(false)
        private set

    // A blank query or a search in flight disables searching.
    val canSearch: Boolean get() = !isSearching && query.isNotBlank()

    /** Kick off an async lookup; returns null when the search was a no-op. */
    fun search(scope: CoroutineScope): Job? {
        if (!canSearch) return null
        // The trimmed text is looked up and shown in the status, but [query] keeps what was typed.
        val text = query.trim()
        // Set before launching, so a repeat call on the same thread sees canSearch false and
        // returns null.
        isSearching = true
        status = "Looking it up…"
        return scope.launch {
            val result = withContext(io) {
                // A lookup that throws is reported the same way as a miss.
                try {
                    lookup(text)
                } catch (_: Throwable) {
                    null
                }
            }
            // Runs in the caller's scope context once the io work has returned.
            isSearching = false
            if (result == null) {
                status = SkyMapText.notFoundMessage(text)
            } else {
                // The view jumps before the summary status is set and [onFound] is called.
                jump(result)
                status = SkyMapText.searchHitSummary(result)
                onFound()
            }
        }
    }

    companion object {
        // Enter or numpad Enter pressed down submits the search.
        fun isSubmitKey(key: Key, type: KeyEventType): Boolean =
            type == KeyEventType.KeyDown && (key == Key.Enter || key == Key.NumPadEnter)
    }
}
