/*
 * Three selectable modes, named for atomic, plain and copy-verify-delete transfers.
 */
package com.taldarix.nightfront.processing

enum class MoveMode {
    ATOMIC, PLAIN, COPY_VERIFY_DELETE
}
