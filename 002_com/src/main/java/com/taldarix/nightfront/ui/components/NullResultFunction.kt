package com.taldarix.nightfront.ui.components

// Content type selector for list items: every item shares the same (null) content type.
private class NullResultFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
