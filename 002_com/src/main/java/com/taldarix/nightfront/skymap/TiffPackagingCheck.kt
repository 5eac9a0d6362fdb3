package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.app.AppVersion
import java.awt.image.BufferedImage
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Packaging check for the ImageIO TIFF readers: writes small test images, decodes them through the
 * application's load path and reports which reader handled each one and whether its pixels came back exact.
 *
 * Started with `--check-tiff-reader=<folder>`. The report is printed and also written to `report.txt`
 * in that folder.
 */
object TiffPackagingCheck {

    /** The folder named by `--check-tiff-reader=...`, or null when the flag is absent or blank. */
    fun folderArgument(args: Array<String>): Path? =
        args.firstOrNull { it.startsWith("--check-tiff-reader=") }
            ?.removePrefix("--check-tiff-reader=")
            ?.takeIf { it.isNotBlank() }
            ?.let(Path::of)

    /**
     * Runs the checks, prints the report to stdout and writes it to `folder/report.txt`; returns 0 when
     * everything passed, 1 when anything failed. The full stack trace of a failure is part of the report.
     */
    fun runAndReport(folder: Path): Int {
        val report = mutableListOf<String>()
        report.add("NightFront ${AppVersion.version()} TIFF-reader packaging check")
        report.add("folder: ${folder.toAbsolutePath()}")
        // Catches Throwable, not just Exception: a class missing from the package shows up as an
        // Error such as NoClassDefFoundError, and that must still end in a FAILED report and exit
        // code 1.
        val passed = try {
            Files.createDirectories(folder)
            // The images go in a subfolder so report.txt sits beside them, not among them.
            run(folder.resolve("images")).forEach(report::add)
            report.add("PASSED")
            true
        } catch (t: Throwable) {
            // trimEnd drops the trace's trailing newline, since the lines are joined with
            // separators below.
            val trace = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString().trimEnd()
            report.add("FAILED: $t")
            report.add(trace)
            false
        }
        // The trailing separator ends the last line, so both the printed report and the file end
        // in a newline.
        val text = report.joinToString(System.lineSeparator()) + System.lineSeparator()
        print(text)
        // Best effort: a failed write does not change the result.
        runCatching { Files.writeString(folder.resolve("report.txt"), text) }
        return if (passed) 0 else 1
    }

    /**
     * Writes the test images into [folder] and reads each one back through [ImageFileLoader]; throws on
     * the first failed check, otherwise returns the report lines.
     */
    fun run(folder: Path): List<String> {
        // Created here too, because run can be called without runAndReport.
        Files.createDirectories(folder)
        val report = mutableListOf<String>()

        // Registration is checked first, so a reader dropped from the package fails with this
        // message rather than as a wrong-reader failure further down.
        val readers = TiffReaderRegistry.registeredReaderClassNames()
        report.add("registered TIFF readers: ${readers.joinToString()}")
        verify(
            readers.any { it.startsWith("com.sun.imageio.plugins.tiff") },
            "the JDK's TIFF reader is not registered",
        )
        verify(
            readers.any { it.startsWith("com.twelvemonkeys.imageio.plugins.tiff") },
            "TwelveMonkeys' TIFF reader is not registered (ProGuard keeps? META-INF/services?)",
        )

        // A 16-bit RGB BigTIFF: must be read by TwelveMonkeys' reader, pixel for pixel.
        val bigTiff = TiffWriter.write(
            folder.resolve("bigtiff16.tif"), width = 12, height = 9, bits = 16, bigTiff = true,
            rowsPerStrip = 4, sample = ::sampleNormalized,
        )
        // Requested at 12, the full width, unlike the decode at 6 below.
        val bigResult = requireDecoded(ImageFileLoader(bigTiff).loadImage(12), "the BigTIFF")
        verify(
            bigResult.readerName.startsWith("com.twelvemonkeys.imageio.plugins.tiff"),
            "the BigTIFF was read by ${bigResult.readerName}, not TwelveMonkeys'",
        )
        // The pixels are compared after conversion to 8-bit RGB, so expectedUShort gives the 8-bit
        // value of each 16-bit sample.
        verifyPixels(bigResult.image, ::expectedUShort, "the BigTIFF")
        report.add("BigTIFF 12x9 16-bit RGB: read by ${bigResult.readerName}, pixels exact")

        // Classic TIFF: must be handled by the JDK's own reader.
        val classicTiff = TiffWriter.write(
            folder.resolve("classic16.tif"), width = 12, height = 9, bits = 16, bigTiff = false,
            rowsPerStrip = 4, sample = ::sampleNormalized,
        )
        val classicResult = requireDecoded(ImageFileLoader(classicTiff).loadImage(12), "the classic TIFF")
        verify(
            classicResult.readerName.startsWith("com.sun.imageio.plugins.tiff"),
            "the classic TIFF was read by ${classicResult.readerName}, not the JDK's",
        )
        verifyPixels(classicResult.image, ::expectedUShort, "the classic TIFF")
        report.add("classic TIFF 12x9 16-bit RGB: read by ${classicResult.readerName}, pixels exact")

        // A 32-bit float TIFF: which reader handles it is not checked, only its pixels.
        val floatTiff = TiffWriter.write(
            folder.resolve("float32.tif"), width = 12, height = 9, bits = 32, bigTiff = false,
            rowsPerStrip = 4, sample = ::sampleTenths,
        )
        val floatResult = requireDecoded(ImageFileLoader(floatTiff).loadImage(12), "the float TIFF")
        // The written sample passes through Float first, matching the 32-bit samples in the file,
        // before it is scaled to 8 bits.
        verifyPixels(floatResult.image, { i, j, k -> quantizedSample(::sampleTenths, i, j, k) }, "the float TIFF")
        report.add("float TIFF 12x9: read by ${floatResult.readerName}, pixels exact")

        // A reduced decode of the same BigTIFF.
        val reducedResult = requireDecoded(ImageFileLoader(bigTiff).loadImage(6), "the reduced BigTIFF")
        // The expected size is taken from Options.reducedSize rather than fixed here.
        val (expectedWidth, expectedHeight) = Sha256Digests.fit(12, 9, 6)
        verify(
            reducedResult.image.width == expectedWidth && reducedResult.image.height == expectedHeight,
            "the BigTIFF reduced to ${reducedResult.image.width}x${reducedResult.image.height}, " +
                "not ${expectedWidth}x$expectedHeight",
        )
        report.add("BigTIFF reduced to ${expectedWidth}x$expectedHeight")

        // A tiled BigTIFF is not supported and must be refused with that reason.
        val tiledBigTiff = TiffWriter.write(
            folder.resolve("bigtiff-tiled.tif"), width = 40, height = 40, bits = 16, bigTiff = true,
            tileSize = 16, sample = ::sampleNormalized,
        )
        // Not passed to requireDecoded, because here a failure is the expected outcome.
        val tiledResult = ImageFileLoader(tiledBigTiff).loadImage(40)
        verify(
            tiledResult is DegreeFormat.LoadFailure && tiledResult.kind == FailureKind.TILED_BIGTIFF,
            "a tiled BigTIFF was not refused (${describe(tiledResult)})",
        )
        // The verify above throws unless this is a LoadFailure, so the cast holds.
        report.add("tiled BigTIFF: refused (${(tiledResult as DegreeFormat.LoadFailure).kind})")

        // A JPEG decoded at half size; the report shows the source subsampling that was used.
        val jpeg = folder.resolve("small.jpg")
        val jpegImage = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply {
            for (y in 0 until 48) for (x in 0 until 64) {
                // Every channel stays within 8 bits: red is x*4 ≤ 252, green is y*5 ≤ 235, and
                // blue is fixed at 0x80.
                setRGB(x, y, ((x * 4) shl 16) or ((y * 5) shl 8) or 0x80)
            }
        }
        // JPEG is lossy at quality 0.9, so only the decoded size is checked, not the pixels.
        writeJpeg(jpegImage, jpeg)
        val jpegResult = requireDecoded(ImageFileLoader(jpeg).loadImage(32), "the JPEG")
        // 32x24 is exactly half of 64x48 in both directions.
        verify(
            jpegResult.image.width == 32 && jpegResult.image.height == 24,
            "the JPEG reduced to ${jpegResult.image.width}x${jpegResult.image.height}, not 32x24",
        )
        report.add(
            "JPEG 64x48 -> 32x24 by ${jpegResult.readerName} " +
                "(source subsampling: ${jpegResult.subsampledRead})",
        )

        return report
    }

    private fun requireDecoded(result: DegreeFormat, label: String): DegreeFormat.LoadSuccess = when (result) {
        is DegreeFormat.LoadSuccess -> result
        is DegreeFormat.LoadFailure ->
            throw IllegalStateException("$label did not decode: ${result.kind} ${result.message}")
    }

    /** A short description of a load result for the report. */
    private fun describe(result: DegreeFormat): String = when (result) {
        is DegreeFormat.LoadSuccess -> "decoded ${result.image.width}x${result.image.height}"
        is DegreeFormat.LoadFailure -> "${result.kind}: ${result.message}"
    }

    /** Compares every band of every decoded pixel with [expected]. */
    private fun verifyPixels(
        image: BufferedImage,
        expected: (Int, Int, Int) -> Int,
        label: String,
    ) {
        for (j in 0 until image.height) {
            for (i in 0 until image.width) {
                val rgb = image.getRGB(i, j)
                // getRGB converts to 8-bit ARGB whatever the image's own sample depth; alpha is
                // ignored.
                val bands = intArrayOf((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)
                for (k in 0 until 3) {
                    verify(
                        bands[k] == expected(i, j, k),
                        "$label: pixel ($i, $j) band $k is ${bands[k]}, expected ${expected(i, j, k)}",
                    )
                }
            }
        }
    }

    /**
     * Sample formula: (i*5003 + j*911 + k*17011) mod 65536. For example, pixel (1, 2) band 1 is
     * 5003 + 1822 + 17011 = 23836. Even for the 40x40 image the sum stays below 264700, well
     * within Int.
     */
    private const val SAMPLE_KNUTH_A = 5003
    private const val SAMPLE_KNUTH_B = 911
    private const val SAMPLE_KNUTH_C = 17011
    private const val SAMPLE_RANGE = 65536
    /**
     * Dividing by 65535, not 65536, maps the largest 16-bit sample to exactly 1.0; 23836 gives
     * about 0.3637.
     */
    private const val SAMPLE_NORMALIZED_DENOMINATOR = 65535.0

    /**
     * Must use the same formula as sampleNormalized, which produces the written samples; if they
     * differ, every pixel check fails.
     */
    private fun sampleUShort(i: Int, j: Int, k: Int): Int =
        ColorScale.scale16To8((i * SAMPLE_KNUTH_A + j * SAMPLE_KNUTH_B + k * SAMPLE_KNUTH_C) % SAMPLE_RANGE)

    /** The 8-bit value expected after decoding the 16-bit sample at pixel (i, j), band k. */
    fun expectedUShort(i: Int, j: Int, k: Int): Int = sampleUShort(i, j, k)

    /** The 16-bit test sample at pixel (i, j), band k, normalized to [0, 1]. */
    private fun sampleNormalized(i: Int, j: Int, k: Int): Double =
        ((i * SAMPLE_KNUTH_A + j * SAMPLE_KNUTH_B + k * SAMPLE_KNUTH_C) % SAMPLE_RANGE) / SAMPLE_NORMALIZED_DENOMINATOR

    /** Tenths in [0, 1], the samples of the float TIFF. */
    private fun sampleTenths(i: Int, j: Int, k: Int): Double = ((i + j * 3 + k * 5) % 11) / 10.0

    /** The 8-bit value expected for a float sample. */
    private fun quantizedSample(sample: (Int, Int, Int) -> Double, i: Int, j: Int, k: Int): Int =
        ColorScale.toByteChannel(sample(i, j, k).toFloat())

    private fun writeJpeg(image: BufferedImage, destination: Path) {
        // next() throws when no JPEG writer is registered, and runAndReport turns that into a
        // FAILED report.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        try {
            // use closes the stream before finally disposes the writer.
            ImageIO.createImageOutputStream(destination.toFile()).use { output ->
                writer.output = output
                val param = writer.defaultWriteParam.apply {
                    compressionMode = ImageWriteParam.MODE_EXPLICIT
                    compressionQuality = 0.9f
                }
                // Only the pixels are written, with no thumbnails or metadata.
                writer.write(null, IIOImage(image, null, null), param)
            }
        } finally {
            writer.dispose()
        }
    }

    private fun verify(condition: Boolean, message: String) {
        // Every failed check throws, so run stops at the first failure and the lines it had
        // collected are lost; the report then shows only FAILED and the trace.
        if (!condition) throw IllegalStateException(message)
    }
}
