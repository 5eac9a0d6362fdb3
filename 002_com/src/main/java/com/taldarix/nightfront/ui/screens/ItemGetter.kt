package com.taldarix.nightfront.ui.screens

// Reads the item at the index and reports no content type for it.
class ItemGetter(private val items: List<Any>) : (Int) -> Any? {
	private fun getItem(index: Int): Any? {
		// The lookup is kept so an out-of-range index still throws.
		this.items[index]
		return null
	}

	override operator fun invoke(index: Int): Any? {
		return this.getItem(index)
	}
}
