package com.taldarix.nightfront.skymap

/**
 * Per-order index of listed HEALPix cells, parsed from `"order": [cells...]`
 * entries.
 */
class CellIndex(cells: Map<Int, LongArray>) {
    // Sorted copies so membership is a binary search.
    private val sortedCells: Map<Int, LongArray> = cells
        .filter { it.value.isNotEmpty() }
        .mapValues { (_, v) -> v.sortedArray() }
    private val maxLevel: Int = sortedCells.keys.maxOrNull() ?: 0

    /** 2 = the cell or an ancestor is listed, 1 = only deeper descendants are listed, 0 = none. */
    fun classify(order: Int, pix: Long): Int {
        // Ancestor test against each sorted cell array of the same or a shallower order.
        for ((lvl, set) in sortedCells) {
            // In nested numbering each order splits a cell into 4, so the ancestor k orders up is
            // pix shifted right by 2k. For example, order-5 cell 100 has order-3 ancestor 6.
            if (lvl <= order && set.binarySearch(pix ushr (2 * (order - lvl))) >= 0) return 2
        }
        for ((lvl, set) in sortedCells) {
            if (lvl > order) {
                // Descendants k orders down fill [pix shl 2k, (pix+1) shl 2k). Order-3 cell 6
                // covers order-5 cells 96..111.
                val lo = pix shl (2 * (lvl - order))
                val hi = (pix + 1).shl(2 * (lvl - order))
                // First element >= lo; a hit below hi descends from this cell.
                val i = set.binarySearch(lo).let { if (it >= 0) it else -it - 1 }
                if (i < set.size && set[i] < hi) return 1
            }
        }
        return 0
    }

    companion object {
        /**
         * `order -> [ipix...]` from the text. Null when no order up to 29
         * is listed.
         */
        fun parse(text: String): CellIndex? {
            val cells = HashMap<Int, MutableList<Long>>()
            var any = false
            for (m in pattern.findAll(text)) {
                // Orders that do not fit in an Int are skipped.
                val lvl = m.groupValues[1].toIntOrNull() ?: continue
                // 29 is the deepest HEALPix order, so deeper entries are ignored. Tokens that do
                // not parse as Long are dropped.
                if (lvl > 29) continue
                any = true
                val list = cells.getOrPut(lvl) { mutableListOf() }
                for (tok in m.groupValues[2].split(',')) {
                    tok.trim().toLongOrNull()?.let { list.add(it) }
                }
            }
            // An order with no valid cells still sets any, and the resulting index classifies
            // every cell as 0. Repeated orders append to one list.
            return if (!any) null else CellIndex(cells.mapValues { it.value.toLongArray() })
        }

        private val pattern = Regex("\"(\\d+)\"\\s*:\\s*\\[([^\\]]*)]")
    }
}
