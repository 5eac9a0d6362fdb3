package com.taldarix.nightfront.ui

/** Thrown when no desktop file-chooser portal answers on the session bus. */
internal class PortalUnavailableException :
    RuntimeException("no desktop portal (org.freedesktop.portal.FileChooser) answers on the session bus")
