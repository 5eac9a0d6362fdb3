/*
 * Exception thrown when no desktop file-chooser portal answers on the session bus.
 */
package com.taldarix.nightfront.mosaic

class NoFileChooserPortalException :
    RuntimeException("no desktop portal (org.freedesktop.portal.FileChooser) answers on the session bus")
