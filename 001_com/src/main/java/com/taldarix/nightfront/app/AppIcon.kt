package com.taldarix.nightfront.app

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Decodes and returns the app icon for use as a window/taskbar icon.
 * The resource is decoded directly via Skia.
 *
 * @return The icon, decoded from `/icons/app_icon.png`.
 */
fun loadAppIcon(): Painter = object {}.javaClass.getResourceAsStream("/icons/app_icon.png")!!
    .readBytes()
    .let { Image.makeFromEncoded(it).toComposeImageBitmap() }
    .let(::BitmapPainter)
