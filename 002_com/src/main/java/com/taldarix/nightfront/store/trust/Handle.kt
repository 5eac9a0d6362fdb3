package com.taldarix.nightfront.store.trust

/** An open read of a shared document: the text the store held for it when it was opened. */
class Handle(val text: String?)
