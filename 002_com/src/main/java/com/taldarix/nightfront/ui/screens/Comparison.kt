package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.ag
import androidx.compose.d.at
import androidx.compose.runtime.Composable
import com.taldarix.nightfront.ui.FilterState

class Comparison {
    @Composable
    internal fun FilterMoveDownContent(
        index: Int,
        list: androidx.compose.d.g.u<com.taldarix.nightfront.ui.FilterState>,
        selection: androidx.compose.e.f.n,
        selected: at<Int>,
    ) {
        renderHorizonToggle(
            "↓",
            index < list.lastIndex,
            {
                // Moves the filter one place down and keeps it selected.
                selection.a()
                // removeAt returns the moved filter, and inserting it at index + 1 of the
                // shortened list puts it one place lower, e.g. [A, B, C] at index 0 gives [B, A,
                // C].
                list.add(index + 1, list.removeAt(index))
                setHorizonRange(selected, index + 1)
            },
        )
    }

    class IndexedItemLookup2<E>(private val list: List<E>) : (Int) -> Any? {
        // Touches the item at the index and always yields null.
        fun getItem(index: Int): E? {
            // An index outside the list still throws IndexOutOfBoundsException here.
            val v = list[index]
            return null
        }

        override fun invoke(index: Int): Any? = getItem(index)
    }

    internal class FilterDeleteButton(
        private val selection: androidx.compose.e.f.n,
        private val list: androidx.compose.d.g.u<FilterState>,
        private val index: Int,
        private val selected: at<Int>,
    ) : (androidx.compose.d.n, Int) -> Unit {
        fun Content(composer: androidx.compose.d.n, changed: Int) {
            if (composer.a((changed and 3) != 2, changed and 1)) {
                // The click handler is remembered and rebuilt only when its inputs change.
                val inputsChanged = composer.c(selection) or composer.b(list) or composer.d(index)
                val remembered = composer.s()
                val block = if (!inputsChanged && remembered !== androidx.compose.d.n.a.a()) {
                    remembered
                } else {
                    val created = fun () {
                        selection.a()
                        list.removeAt(index)
                        // Deleting at or after the selection's end pulls it back to the new last
                        // index; an emptied list gives -1.
                        if (getHorizonRange(selected) >= list.size) {
                            setHorizonRange(selected, list.size - 1)
                        }
                    }
                    composer.a(created)
                    created
                }
                androidx.compose.material3.l.d(block as () -> Unit, null, false, null, null, null, null, ag.a(androidx.compose.e.x.h.d(0)), null, ArchiveEntry.INSTANCE.deleteButtonContent(), composer, 817889280, 382)
            } else {
                composer.n()
            }
        }

        override fun invoke(composer: androidx.compose.d.n, changed: Int) {
            Content(composer, changed)
        }
    }
}
