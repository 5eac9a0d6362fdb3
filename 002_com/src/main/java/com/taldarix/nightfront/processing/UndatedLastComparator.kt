/*
 * Puts the label "undated" after every other label and treats all other labels as equal.
 */
package com.taldarix.nightfront.processing

internal class UndatedLastComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        (first == "undated").compareTo(second == "undated")
}
