package com.taldarix.nightfront.planning

internal class ScheduleBuilder {
    /** Comparators over group indices. */
    private class ItemOrder(private val items: List<MosaicGroup>, val totals: DoubleArray) {

        internal class ByValueFunction<T>(private val function: Int.() -> Comparable<*>?) :
            Comparator<Int> {
            /**
             * Swapped arguments sort descending. compareValues ranks null lowest, so null values
             * go last.
             */
            override fun compare(o1: Int, o2: Int): Int = compareValues(o2.function(), o1.function())
        }

        internal class ByScoreFunction<T>(private val function: Int.() -> Constraints) :
            Comparator<Int> {
            /**
             * Higher score first.
             */
            override fun compare(o1: Int, o2: Int): Int =
                compareValues(o2.function().score, o1.function().score)
        }

        internal class ThenByIndex<T>(private val comparator: Comparator<Int>) : Comparator<Int> {
            override fun compare(o1: Int, o2: Int): Int {
                var result = comparator.compare(o1, o2)
                // The lower index breaks a remaining tie, so distinct groups never compare equal.
                if (result == 0) result = compareValues(o1, o2)
                return result
            }
        }

        internal class ThenByGroupName<T>(
            private val comparator: Comparator<Int>,
            private val order: ItemOrder,
        ) : Comparator<Int> {
            override fun compare(o1: Int, o2: Int): Int {
                var result = comparator.compare(o1, o2)
                // Names sort ascending. Equal names still tie and need a further comparator.
                if (result == 0) result = compareValues(order.items[o1].name, order.items[o2].name)
                return result
            }
        }

        internal class ThenByRatio<T>(
            private val comparator: Comparator<Int>,
            private val order: ItemOrder,
        ) : Comparator<Int> {
            override fun compare(o1: Int, o2: Int): Int {
                var result = comparator.compare(o1, o2)
                // The larger total wins a tie.
                if (result == 0) result = compareValues(order.totals[o2], order.totals[o1])
                return result
            }
        }
    }
}
