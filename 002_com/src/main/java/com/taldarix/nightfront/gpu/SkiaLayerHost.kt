/*
 * Swaps the graphics API of a Skia layer by taking it out of its Swing container and putting it
 * back in the same place. detach records the parent, the position, the JLayeredPane depth and the
 * focus state in the fields. setRenderApi reads those fields to re-insert the layer, so detach has
 * to run first.
 */
package com.taldarix.nightfront.gpu

import java.awt.Container
import java.awt.KeyboardFocusManager
import javax.swing.JLayeredPane
import javax.swing.SwingUtilities

import org.jetbrains.skiko.GraphicsApi
import org.jetbrains.skiko.SkiaLayer

/** [LayerHost] backed by a `SkiaLayer`. */
internal class SkiaLayerHost(private val layer: SkiaLayer) : LayerHost {
    /**
     * Set only by detach; while it stays null, setRenderApi does nothing.
     */
    private var parent: Container? = null
    private var index = -1
    /**
     * Null when the parent is not a JLayeredPane, which makes setRenderApi use the plain add
     * overload.
     */
    private var layerIndex: Int? = null
    private var hadFocus = false

    /**
     * runCatching turns any exception from reading renderApi into null.
     */
    override val renderApiName: String?
        get() = runCatching { layer.renderApi.name }.getOrNull()

    override fun detach() {
        // A layer with no parent is left alone, and the previous saved state is kept.
        val container = layer.parent ?: return
        parent = container
        index = container.components.indexOf(layer)
        layerIndex = (container as? JLayeredPane)?.let { JLayeredPane.getLayer(layer) }
        // In a JLayeredPane this replaces the overall child index with the position inside the
        // layer's depth, which is what add(layer, depth, index) expects.
        index = (container as? JLayeredPane)?.getPosition(layer) ?: index
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        // True when the focus owner is the layer itself or any component inside it.
        hadFocus = owner != null && (owner === layer || SwingUtilities.isDescendingFrom(owner, layer))
        container.remove(layer)
    }

    override fun setRenderApi(name: String) {
        val container = parent ?: return
        // An unknown name makes valueOf throw before the layer is re-added.
        layer.renderApi = GraphicsApi.valueOf(name)
        val depth = layerIndex
        if (container is JLayeredPane && depth != null) {
            container.add(layer, depth, index)
        } else {
            container.add(layer, index)
        }
        container.revalidate()
        container.repaint()
        // Asks the layer to render a new frame after it is re-attached.
        layer.needRedraw()
        if (hadFocus) {
            // Focus is requested back only if the layer or a child held it before detach.
            layer.requestFocusInWindow()
        }
    }
}
