/*
 * Exposes defaultSirilPath as a function value, evaluated afresh on each call.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.ui.settings.defaultSirilPath

object SirilPathFunction : () -> String {
    override fun invoke(): String = defaultSirilPath()
}
