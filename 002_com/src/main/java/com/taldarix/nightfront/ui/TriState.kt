/*
 * A yes-or-no answer with a third value, Unknown, kept distinct from both.
 */
package com.taldarix.nightfront.ui

enum class TriState { No, Yes, Unknown }
