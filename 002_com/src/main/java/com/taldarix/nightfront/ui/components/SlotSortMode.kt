/*
 * Selects one of two slot orderings: by age or by separation.
 */
package com.taldarix.nightfront.ui.components

enum class SlotSortMode { AGE, SEPARATION }
