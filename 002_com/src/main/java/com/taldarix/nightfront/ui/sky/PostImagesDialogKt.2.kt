package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldarix.nightfront.skymap.FrameMetadataParser
import com.taldarix.nightfront.skymap.PostRowInput
import com.taldarix.nightfront.ui.openFiles
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.io.File
import java.nio.file.Path

internal const val POST_BODY_PX = 13

internal val spacings = listOf(12.dp, 8.dp, 6.dp, 16.dp)

@Composable
private fun Sub(text: String, error: Boolean = false, warn: Boolean = false) {
    Text(
        text = text,
        color = when {
            error -> MaterialTheme.colorScheme.error
            // error takes precedence when both flags are set.
            warn -> MaterialTheme.colorScheme.tertiary
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        },
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun HintField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    fromFile: Boolean,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
) {
    // Colour of the guide drawn behind the field; stronger when the value came from the file.
    val valueColor =
        if (fromFile) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outline
        }
    val font =
        TextStyle(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = POST_BODY_PX.sp,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
        )
    val cursor = SolidColor(MaterialTheme.colorScheme.primary)
    // Keyed on colour and fromFile, so drawBehind keeps the same lambda across recompositions
    // until one of them changes.
    val guides =
        remember(
            valueColor,
            fromFile,
        ) {
            { scope: DrawScope -> drawGuideLine(valueColor, fromFile, scope) }
        }
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .drawBehind(guides)
                .padding(horizontal = 6.dp, vertical = 5.dp),
        textStyle = font,
        singleLine = true,
        cursorBrush = cursor,
        decorationBox = { inner ->
            hintField(value, fromFile, placeholder, font, inner)
        },
    )
}

/**
 * Any exception from the AWT lookups or from block yields null instead of propagating.
 */
private fun measureScreen(block: (Dimension) -> Int): Int? =
    runCatching {
        // When no window has keyboard focus, the default screen's configuration is used instead.
        val window =
            KeyboardFocusManager
                .getCurrentKeyboardFocusManager()
                ?.activeWindow
                ?.graphicsConfiguration
                ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        // Screen insets such as a taskbar are subtracted, so a 1920x1080 screen with a 40 px
        // bottom bar gives 1920x1040.
        val bar = Toolkit.getDefaultToolkit().getScreenInsets(window)
        val itemSize = window.bounds
        block(
            Dimension(
                itemSize.width - bar.left - bar.right,
                itemSize.height - bar.top - bar.bottom,
            ),
        )
    }.getOrNull()

private fun Dimension.screenWidth(): Int = width

private fun Dimension.screenHeight(): Int = height

private var MutableState<File>.file: File
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(value) { this.value = value }

private fun importFiles(
    folderState: MutableState<File>,
    images: MutableList<ImageFile>,
    template: PostRowInput?,
    files: List<File>,
) {
    // The folder is remembered before filtering, so it updates even when no image ends up added.
    folderState.file = PostFolders.rememberFolderOf(files)
    addNewImages(images, template, files.map { it.toPath() })
}

private fun pickImages(
    editingPath: Path?,
    folderState: MutableState<File>,
    images: MutableList<ImageFile>,
    template: PostRowInput?,
) {
    openFiles(
        null,
        currentFile = PostFolders.firstDirectory(folderState.file, editingPath?.toFile()),
        onOpened = { importFiles(folderState, images, template, it) },
    )
}

private fun removeImage(images: MutableList<ImageFile>, image: ImageFile) {
    images.remove(image)
}

private fun submitImages(
    images: List<ImageFile>,
    onSubmit: (List<SolveRequest>) -> Unit,
    onDone: () -> Unit,
) {
    onSubmit(
        images.map { image ->
            val record = image.buildRecord()
            FrameMetadataParser.buildSolveRequest(
                image.path,
                record,
                image.choice?.field,
                image.isReady,
            )
        },
    )
    // onDone runs only after onSubmit returns, and is skipped if onSubmit throws. An empty image
    // list still submits an empty batch and then calls onDone.
    onDone()
}

private fun addNewImages(
    into: MutableList<ImageFile>,
    template: PostRowInput?,
    candidates: List<Path>,
) {
    // Paths are compared in absolute, normalized form, so "dir/./a.png" and "dir/a.png" count as
    // one. Because into grows inside the loop, a path repeated within candidates is also added
    // only once. Unsupported files are dropped without notice.
    candidates.forEach { path ->
        if (isSupportedImage(path) &&
            into.none { it.path.toAbsolutePath().normalize() == path.toAbsolutePath().normalize() }
        ) {
            // Without a template, each image starts from a default PostRowInput.
            into += ImageFile(path, template ?: PostRowInput())
        }
    }
}

@Composable
private fun RowScope.countImages(images: List<ImageFile>) {
    Text(PostTexts.postLabel(images.size))
}
