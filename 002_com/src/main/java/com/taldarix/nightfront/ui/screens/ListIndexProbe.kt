/*
 * Function object that reads the list at the given index, failing on a bad index, and returns
 * null.
 */
package com.taldarix.nightfront.ui.screens

class ListIndexProbe(
    private val list: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        list[p1]
        return null
    }
}
