/*
 * Casts its argument to Number, truncates it to an Int index, then transforms that list element.
 */
package com.taldarix.nightfront.ui.sky

class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = transform(list[(p1 as Number).toInt()])
}
