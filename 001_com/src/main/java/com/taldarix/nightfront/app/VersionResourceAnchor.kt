package com.taldarix.nightfront.app

/**
 * A marker class used only as the receiver of `getResourceAsStream` for the version
 * descriptor.
 */
internal class VersionResourceAnchor
