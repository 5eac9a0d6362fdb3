package com.taldarix.nightfront.ui.sky

import androidx.compose.ui.graphics.toArgb
import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.theme.ChartColors
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.Surface

/**
 * `--check-sky-shader=<folder>`: runs the Horizon layer's whole path and writes the result
 * into the folder:
 *
 * - the layer's SkSL compiles and the layer's effect is available,
 * - a frame is actually drawn onto a surface: not all clear, not all shaded, alpha matching
 *   the twin within 2,
 * - the same check runs for every color space that [HorizonShader] lists,
 * - the frame as an image, written to `<folder>/frame.png`,
 * - the refusal path: SkSL that cannot compile is refused with a null result and a logged
 *   reason, without a throw.
 *
 * Any failure ends the report with `FAILED: <cause>` and its stack trace and returns 1; a pass
 * ends it with `PASSED` and returns 0. The report is printed and written to `<folder>/report.txt`.
 */
internal object HorizonLayerCheck {
    /**
     * Only the first matching argument counts, and a blank value such as "--check-sky-shader="
     * gives null rather than the current folder.
     */
    fun parseShaderArg(args: Array<String>): Path? =
        args.firstOrNull { it.startsWith("--check-sky-shader=") }?.removePrefix("--check-sky-shader=")?.takeIf { it.isNotBlank() }?.let(Paths::get)

    /** Returns the exit code: 0 on a pass, 1 on a failure. */
    fun runCheck(folder: Path): Int {
        // Set before anything else runs, so any later AWT use starts headless and needs no
        // display.
        System.setProperty("java.awt.headless", "true")
        val lines = ArrayList<String>()
        lines += "NightFront ${AppVersion.getVersion()} sky-shader packaging check"
        lines += "folder: ${folder.toAbsolutePath()}"
        // runCatching catches every Throwable, including the IllegalStateException from a failed
        // requireCheck, so any failure maps to exit code 1.
        val exitCode = runCatching {
            Files.createDirectories(folder)
            lines += collectChecks(folder)
            lines += "PASSED"
            0
        }.getOrElse { throwable ->
            lines += "FAILED: $throwable"
            lines += throwable.stackTraceToString().trimEnd()
            1
        }
        // The report ends with a line separator, so report.txt ends with a newline.
        val report = lines.joinToString(System.lineSeparator()) + System.lineSeparator()
        print(report)
        // A failed write is ignored, so the exit code reflects only the checks, and the report has
        // already been printed.
        runCatching { Files.writeString(folder.resolve("report.txt"), report) }
        return exitCode
    }

    private fun requireCheck(condition: Boolean, message: String) {
        // check throws IllegalStateException carrying the message, which runCheck reports as the
        // FAILED cause.
        check(condition, { message })
    }

    private fun clearColor(): Int {
        val fill = ChartColors.Default.background
        return fill.toArgb()
    }

    @Suppress("LongMethod") // One linear self-verifying run.
    fun collectChecks(folder: Path): List<String> {
        val lines = ArrayList<String>()
        lines += "Skiko ${org.jetbrains.skiko.Version.skiko}, Skia ${org.jetbrains.skiko.Version.skia}; " +
            "${System.getProperty("os.name")} ${System.getProperty("os.arch")}, " +
            "Java ${System.getProperty("java.runtime.version")}"

        // 1. The layer's SkSL must compile in this runtime.
        RuntimeEffect.makeForShader("\nuniform shader floorTex;\nfloat floorSample(float i) {\n    float hi = floor(floorTex.eval(float2(2.0 * i + 0.5, 0.5)).a * 255.0 + 0.5);\n    float lo = floor(floorTex.eval(float2(2.0 * i + 1.5, 0.5)).a * 255.0 + 0.5);\n    return (hi * 256.0 + lo) / 65535.0 * 180.0 - 90.0;\n}\nfloat floorAt(float azDeg) {\n    float a = mod(azDeg, 360.0);\n    // mod() of a hair under 0 rounds to exactly 360.0 in float32: clamp so the index never leaves the 720-wide texture.\n    float i = min(floor(a), 359.0);\n    float i1 = mod(i + 1.0, 360.0);\n    return mix(floorSample(i), floorSample(i1), a - i);\n}\n\nuniform float2 origin;\nuniform float ppu;\nuniform float3 hc;\nuniform float3 hr;\nuniform float3 hu;\nuniform float bandPx;\nlayout(color) uniform half4 scrim;\nhalf4 main(float2 p) {\n    float2 q = float2(p.x - origin.x, origin.y - p.y) / ppu;\n    float rho2 = dot(q, q);\n    float d = 4.0 + rho2;\n    float3 h = ((4.0 - rho2) / d) * hc + (4.0 / d) * (q.x * hr + q.y * hu);\n    float alt = degrees(atan(h.z, length(h.xy)));\n    float az = (abs(h.x) + abs(h.y) < 1e-9) ? 0.0 : degrees(atan(h.y, h.x));\n    float pxPerDeg = ppu * (1.0 + 0.25 * rho2) * 0.017453292519943295;\n    float below = (floorAt(az) - alt) * pxPerDeg;\n    float cover = smoothstep(-bandPx, bandPx, below);\n    return half4(half3(scrim.rgb * scrim.a), scrim.a) * half(cover);\n}\n").close()
        // Reaching this line means the inline SkSL compiled without throwing; the effect is closed
        // at once because only the compile matters.
        lines += "SkSL compiled (the Horizon layer over the floor-texture lookup)"
        // The inline compile and HorizonShader's own effect are checked separately, so a compiling
        // source with an unavailable effect still fails.
        requireCheck(HorizonShader.isAvailable(), "the Horizon layer's effect is unavailable although its SkSL compiled")

        // 2. The default 240x180 setup that the comparisons below share.
        val (projection, elevations) = HorizonShader.defaultSetup(width = 240, height = 180)

        // 3. For each color space, the drawn frame is compared with the twin.
        for ((name, space) in HorizonShader.colorSpaces()) {
            val frame = HorizonShader.compare(
                name = name,
                space = space,
                projection = projection,
                elevations = elevations,
                width = 240,
                height = 180,
            )
            lines += "${frame.colorSpace} raster: drawn=${frame.drawn}, ${frame.pixels} px, " +
                "${frame.shaded} shaded, ${frame.clear} clear, max alpha error ${frame.maxAlphaError}"
            requireCheck(frame.drawn, "the Horizon layer drew nothing on the ${frame.colorSpace} surface")
            // A frame needs both shaded and clear pixels, so a layer that covers everything or
            // nothing fails.
            requireCheck(frame.shaded > 0 && frame.clear > 0, "the ${frame.colorSpace} frame is not both shaded and clear")
            // Alpha is compared in 0..255 steps, so 2 allows a small difference from the twin.
            requireCheck(frame.maxAlphaError <= 2, "the ${frame.colorSpace} frame differs from the twin by ${frame.maxAlphaError} (> 2)")
        }

        // 4. A 480x360 frame drawn with the layer, encoded to PNG.
        val frame = folder.resolve("frame.png")
        // RGBA 8888, premultiplied, sRGB, the layout that is encoded to PNG below.
        val info = ImageInfo(480, 360, ColorType.RGBA_8888, ColorAlphaType.PREMUL, ColorSpace.sRGB)
        Surface.makeRaster(info).use { surface ->
            surface.canvas.clear(clearColor())
            // A fixed instant gives the same input to the layer on every run.
            HorizonLayer.draw(
                canvas = surface.canvas,
                view = HorizonShader.makeSkyState(480, 360),
                floor = elevations,
                location = HorizonShader.location,
                epochSec = 1798000000L,
                colors = ChartColors.Default,
            )
            // encodeToData can return null, and error turns that into a FAILED report.
            val encoded = surface.makeImageSnapshot().use { image -> image.encodeToData(EncodedImageFormat.PNG) }
                ?: error("PNG encode failed")
            encoded.use { data ->
                Files.write(frame, data.bytes)
            }
        }
        lines += "frame written: ${frame.fileName}"

        // 5. The refusal path: SkSL that cannot compile yields null and a logged reason,
        //    without a throw.
        var loggedRefusal: String? = null
        val broken = SkyShader(
            name = "check: broken on purpose",
            sksl = "half4 main(float2 p) { return undefinedThing; }",
            log = { reason -> loggedRefusal = reason },
        )
        // compile is called twice, and both calls must return null.
        requireCheck(broken.compile() == null, "SkSL that cannot compile was not refused")
        // loggedRefusal is set only by onCompileFailure, so non-null means the reason reached the
        // callback.
        requireCheck(broken.compile() == null && loggedRefusal != null, "the refusal was not logged")
        lines += "broken SkSL refused as unavailable, without a throw"

        return lines
    }
}
