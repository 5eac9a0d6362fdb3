/*
 * Maps a numeric index to transform's result for the list element at that position.
 */
package com.taldarix.nightfront.ui.sky

class IndexedListKeyMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = transform(list[(p1 as Number).toInt()])
}
