/*
 * Holds the manual entry dialog's composable labels as single shared instances. Private fields
 * build each lambda once, and public getters return that same instance on every read, so dialog
 * code passes stable lambdas rather than new ones each time. The overlap hint composes one private
 * label inside InfoTip rather than exposing the label by itself.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the manual entry dialog.
 */
internal object ManualEntryDialogSingletons {
    /**
     * The RowScope receiver lets this run as content inside a row, such as a button's content
     * slot, unlike the plain label lambdas below.
     */
    private val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    private val nameText: @Composable () -> Unit = {
        Text("Name / Label")
    }

    private val typeText: @Composable () -> Unit = {
        Text("Type (optional)")
    }

    private val userText: @Composable () -> Unit = {
        Text("USER")
    }

    private val mosaicNameText: @Composable () -> Unit = {
        Text("Mosaic name")
    }

    private val rotationAngleText: @Composable () -> Unit = {
        Text("Rotation Angle (°)")
    }

    private val ninaPositionAngleText: @Composable () -> Unit = {
        Text("NINA position angle, east of north")
    }

    private val panelsAcrossText: @Composable () -> Unit = {
        Text("Panels across")
    }

    private val panelsDownText: @Composable () -> Unit = {
        Text("Panels down")
    }

    private val overlapText: @Composable () -> Unit = {
        Text("Overlap (%)")
    }

    /**
     * Passes the hint text and overlapText as InfoTip's trailing content; overlapText is reached
     * only through this wrapper.
     */
    private val overlapInfoTip: @Composable () -> Unit = {
        InfoTip("Overlap between neighboring panels, as a share of the frame") {
            overlapText()
        }
    }

    /**
     * The getters below only forward the private instances, so each read returns the same lambda
     * object.
     */
    val dismissButton: @Composable RowScope.() -> Unit
        get() = cancelText

    val nameLabel: @Composable () -> Unit
        get() = nameText

    val typeLabel: @Composable () -> Unit
        get() = typeText

    val userLabel: @Composable () -> Unit
        get() = userText

    val mosaicNameLabel: @Composable () -> Unit
        get() = mosaicNameText

    val rotationAngleLabel: @Composable () -> Unit
        get() = rotationAngleText

    val ninaPositionAngleLabel: @Composable () -> Unit
        get() = ninaPositionAngleText

    val panelsAcrossLabel: @Composable () -> Unit
        get() = panelsAcrossText

    val panelsDownLabel: @Composable () -> Unit
        get() = panelsDownText

    /**
     * Gives callers the InfoTip-wrapped version of the overlap label, not overlapText by itself.
     */
    val overlapHint: @Composable () -> Unit
        get() = overlapInfoTip
}
