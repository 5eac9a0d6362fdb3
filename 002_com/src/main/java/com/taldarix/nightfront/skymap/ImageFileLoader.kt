/*
 * Decodes an image file into an RGB preview held within a requested longest side and a pixel
 * ceiling, or streams a chosen rectangle of it to a RowSink row by row. Both public entry points
 * reset the shared ReadCounter and go through runGuarded, which turns results and thrown
 * exceptions into one outcome type. readWithReaders then picks candidate ImageIO readers from the
 * file header, and withInput binds each one to a fresh file stream and disposes it after a single
 * attempt. Decoded rows pass through RowConverter into 8-bit RGB triplets, which AreaDownsampler
 * or the caller's sink consumes. ReadResult.Error.isRecoverable decides whether a failure ends the
 * reader probe or lets the next reader try.
 */
package com.taldarix.nightfront.skymap

import java.awt.Rectangle
import java.awt.color.ColorSpace
import java.awt.image.BufferedImage
import java.awt.image.DataBuffer
import java.awt.image.DataBufferInt
import java.awt.image.IndexColorModel
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.imageio.ImageReader
import javax.imageio.ImageTypeSpecifier
import javax.imageio.stream.FileImageInputStream
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Loads JPEG, PNG and TIFF files as previews that fit within [maxPixels], or streams a
 * region of them row by row to a [RowSink].
 */
class ImageFileLoader(
  private val path: Path,
  private val maxPixels: Long = 8192L * 8192L,
  // Whether a non-TIFF image may be decoded with source subsampling.
  private val allowSubsampling: Boolean = true,
  // How many decoded bytes one band read may hold.
  private val bandBudgetBytes: Long = 96L * 1024 * 1024,
  // The larger band budget that applies when a non-TIFF image is read in one pass.
  private val nonTiffReadBudgetBytes: Long = 256L * 1024 * 1024,
  // Lets a non-TIFF image go through [PngDecoder] in one pass, or else in bands that hold
  // no more than [maxPixels] pixels.
  private val onePassNonTiff: Boolean = true,
) : PreviewImageProvider {
  /**
   * Counts band reads and PngDecoder bytes for the current read; it is reset at the start of each
   * load and each band read, so it only describes the latest call on this loader.
   */
  private val stats = ReadCounter()
  /**
   * Written by image() and read by label(), possibly from another thread; volatile makes the
   * latest write visible there.
   */
  @Volatile
  private var lastMessage: String? = null

  /**
   * A TIFF takes its size from the parsed header when that parse succeeds; other files, and TIFFs
   * whose header cannot be parsed, ask the first reader openReader yields. A missing file, no
   * reader or any exception gives null.
   */
  override fun size(): Pair<Int, Int>? {
    if (!Files.isRegularFile(path)) return null
    val header = TiffInfo.readHeaderBytes(path)
    val tiff = TiffInfo.isTiffHeader(header)
    if (tiff) {
      TiffInfo.read(path)?.let { return it.width to it.height }
    }
    return try {
      val reader = openReader(header, tiff)
        ?: return null
      FileImageInputStream(path.toFile()).use {
        try {
          reader.setInput(it, true, true)
          reader.getWidth(0) to reader.getHeight(0)
        } finally {
          reader.dispose()
        }
      }
    } catch (exception: Exception) {
      null
    }
  }

  /**
   * Same as the two-argument form with a progress callback that does nothing.
   */
  override fun image(maximumLongestSide: Int): BufferedImage? = image(maximumLongestSide) {}

  /**
   * A failure returns null and leaves its message for label(); a success clears the message to
   * null.
   */
  override fun image(maximumLongestSide: Int, reportProgress: () -> Unit): BufferedImage? {
    val result = loadImage(maximumLongestSide, reportProgress)
    lastMessage = (result as? DegreeFormat.LoadFailure)?.message
    return (result as? DegreeFormat.LoadSuccess)?.image
  }

  override fun label(): String? = lastMessage

  /**
   * The file must be a regular file, and maximumLongestSide must be at least 1 or require throws.
   * Failures come back as a DegreeFormat.LoadFailure rather than being thrown, except that require
   * failure.
   */
  fun loadImage(
    maximumLongestSide: Int,
    reportProgress: () -> Unit = {},
  ): DegreeFormat {
    require(maximumLongestSide > 0) { "The longest side must be positive" }
    if (!Files.isRegularFile(path)) {
      return DegreeFormat.LoadFailure(FailureKind.NOT_FOUND, "$path was not found.")
    }
    // Resets the counters here so that a subsampled read, which never calls readInBands, does not
    // report counts left from an earlier call.
    stats.count = 0
    stats.bytes = 0
    return runGuarded(::identity) { readWithTiffProbe(maximumLongestSide, reportProgress) }
  }

  /**
   * A null rectangle means the whole image. The sink first gets reportSize and then the rows; a
   * cancel returning true stops the read between bands and yields ReadOutcome.Cancelled.
   */
  fun readRegion(
    rectangle: Rectangle? = null,
    cancel: () -> Boolean = { false },
    sink: RowSink,
  ): ReadOutcome {
    if (!Files.isRegularFile(path)) {
      return ReadOutcome.Failed(
        FailureKind.NOT_FOUND,
        "$path was not found.",
      )
    }
    stats.count = 0
    stats.bytes = 0L
    // Maps any load failure onto ReadOutcome.Failed, keeping its kind and message.
    return runGuarded({ failure: DegreeFormat.LoadFailure ->
      ReadOutcome.Failed(failure.kind, failure.message)
    }) { readRegionWithProbe(rectangle, cancel, sink) }
  }

  /**
   * Unwraps a ReadResult into T and converts an IOException or RuntimeException into a FAILED load
   * failure whose message names the file and the exception's message, or its class name when there
   * is no message.
   */
  private fun <T> runGuarded(
    onFailure: (DegreeFormat.LoadFailure) -> T,
    read: () -> ReadResult<T>,
  ): T =
    try {
      when (val result = read()) {
        is ReadResult.Value -> result.value
        is ReadResult.Error -> onFailure(result.failure)
      }
    } catch (exception: IOException) {
      onFailure(DegreeFormat.LoadFailure(
        FailureKind.FAILED, "${path.fileName} could not be read: ${exception.message ?: exception::class.simpleName}"
      ))
    } catch (exception: RuntimeException) {
      onFailure(DegreeFormat.LoadFailure(
        FailureKind.FAILED, "${path.fileName} could not be decoded: ${exception.message ?: exception::class.simpleName}"
      ))
    }

  /**
   * Each call disposes the reader in finally, so a reader serves one attempt only. Exceptions
   * become non-recoverable failures, which makes readWithReaders go on to the next candidate.
   */
  private fun <T> withInput(reader: ImageReader, function: () -> ReadResult<T>): ReadResult<T> = try {
    FileImageInputStream(path.toFile()).use {
      // The two true flags ask the reader to seek forward only and to skip metadata.
      reader.setInput(it, true, true)
      function()
    }
  } catch (exception: IOException) {
    failedResult("${path.fileName} could not be read by ${reader.javaClass.simpleName}: ${exception.message ?: exception::class.simpleName}")
  } catch (exception: RuntimeException) {
    failedResult("${path.fileName} could not be decoded by ${reader.javaClass.simpleName}: ${exception.message ?: exception::class.simpleName}")
  } finally {
    reader.dispose()
  }

  /** Hands the file to [function] with each reader that may open it. The first reader whose
      read succeeds wins; a failure marked [ReadResult.Error.isRecoverable] ends the probe at
      once, any other failure lets the next reader try. */
  private fun <T> readWithReaders(
    header: ByteArray,
    function: (ImageReader, TiffInfo?, Boolean) -> ReadResult<T>,
  ): ReadResult<T> {
    // A non-TIFF file gets exactly one reader, the first ImageIO offers, so its failure is
    // returned as is.
    if (!TiffInfo.isTiffHeader(header)) {
      val reader = openReader(header, false) ?: return ReadResult.Error(
        DegreeFormat.LoadFailure(
          FailureKind.NO_READER,
          "${path.fileName} is not an image NightFront can read (JPEG, PNG or TIFF)."
        ),
        isRecoverable = false
      )
      return function(reader, null, false)
    }
    val info = TiffInfo.read(path)
    // For example, a strip BigTIFF tries only TwelveMonkeys, a classic strip TIFF tries the
    // built-in reader and then TwelveMonkeys, and a classic tiled TIFF tries only the built-in
    // one. A TIFF whose header cannot be parsed (info null) is treated as not tiled.
    val bigTiff = TiffInfo.isBigTiffHeader(header)
    // No reader is tried for a tiled BigTIFF.
    if (bigTiff && info?.tiled == true) return ReadResult.Error(
      DegreeFormat.LoadFailure(
        FailureKind.TILED_BIGTIFF,
        "${path.fileName} is a tiled BigTIFF. NightFront can read a BigTIFF only in strips: its reader cannot read part of a tiled one, and decoding all of it at once would not fit in memory. Export it as strips, or as a classic TIFF."
      ),
      isRecoverable = true
    )
    // A classic TIFF tries the built-in reader first; TwelveMonkeys reads BigTIFF and any
    // TIFF that is not tiled.
    val candidates = buildList {
      if (!bigTiff) add(TiffReaderRegistry::jdkTiffReader)
      if (bigTiff || info?.tiled != true) add(TiffReaderRegistry::twelveMonkeysTiffReader)
    }
    // Keeps the most recent non-recoverable failure, so when every reader fails, the last reader's
    // message is reported.
    var failure: ReadResult.Error? = null
    for (candidate in candidates) {
      // A reader that cannot be created is skipped.
      val reader = candidate() ?: continue
      val result = function(reader, info, true)
      when (result) {
        is ReadResult.Value -> return result
        is ReadResult.Error -> {
          if (result.isRecoverable) return result
          failure = result
        }
      }
    }
    // Reached with no failure only when no candidate reader could be created at all.
    return failure ?: ReadResult.Error(
      DegreeFormat.LoadFailure(
        if (bigTiff) FailureKind.NO_BIGTIFF_READER else FailureKind.NO_READER,
        if (bigTiff) "${path.fileName} is a BigTIFF and this build has no BigTIFF reader."
        else "${path.fileName} is a TIFF no reader here can open."
      ), isRecoverable = false
    )
  }

  /**
   * For a TIFF the built-in reader is preferred, with TwelveMonkeys as a fallback. For other files
   * the stream is closed once a reader is picked, and withInput later gives that reader a new
   * stream.
   */
  private fun openReader(header: ByteArray, tiff: Boolean): ImageReader? =
    if (tiff) TiffReaderRegistry.jdkTiffReader() ?: TiffReaderRegistry.twelveMonkeysTiffReader()
    else FileImageInputStream(path.toFile()).use {
      ImageIO.getImageReaders(it).let { iterator -> if (iterator.hasNext()) iterator.next() else null }
    }

  /**
   * Reads the header bytes once and lets readWithReaders choose readers from them.
   */
  private fun readWithTiffProbe(
    maximumLongestSide: Int,
    reportProgress: () -> Unit,
  ): ReadResult<DegreeFormat> {
    val header = TiffInfo.readHeaderBytes(path)
    // Only a non-TIFF image may be read with source subsampling.
    return readWithReaders(header) { reader, info, tiff ->
      readBands(reader, info, maximumLongestSide, !tiff && allowSubsampling, reportProgress)
    }
  }

  /**
   * Opens the file for this reader and decodes it into a preview sized for maximumLongestSide.
   */
  private fun readBands(
    reader: ImageReader,
    info: TiffInfo?,
    maximumLongestSide: Int,
    allowSubsampling: Boolean,
    reportProgress: () -> Unit,
  ): ReadResult<DegreeFormat> = withInput(reader) {
    readPixelsInto(reader, maximumLongestSide, info, allowSubsampling, reportProgress)
  }

  // Names the PNG decoder when it did the reading, else the ImageIO reader.
  private fun readerClassName(reader: ImageReader): String =
    if (stats.bytes > 0) PngDecoder::class.java.name else reader.javaClass.name

  /**
   * The tiff flag is ignored here, because region reads never subsample.
   */
  private fun readRegionWithProbe(
    region: Rectangle?,
    cancel: () -> Boolean,
    sink: RowSink,
  ): ReadResult<ReadOutcome> =
    readWithReaders(TiffInfo.readHeaderBytes(path)) { reader, info, _ ->
      readRegionWith(reader, info, region, cancel, sink)
    }

  /** Once a row has reached the sink, a failure ends the probe, so that no second reader
      paints the same region again. */
  private fun readRegionWith(
    reader: ImageReader,
    info: TiffInfo?,
    region: Rectangle?,
    cancel: () -> Boolean,
    sink: RowSink,
  ): ReadResult<ReadOutcome> {
    // Set by the wrapping sink below when it forwards the first row.
    var rowsPainted = false
    val trackingSink = object : RowSink {
      override fun reportSize(width: Int, height: Int, regionWidth: Int, regionHeight: Int) =
        sink.reportSize(width, height, regionWidth, regionHeight)
      override fun acceptRow(row: Int, rgb: IntArray) {
        rowsPainted = true
        sink.acceptRow(row, rgb)
      }
    }
    val result = withInput(reader) { readRegionPixels(reader, region, info, cancel, trackingSink) }
    // For example, a reader that throws after delivering rows would otherwise let the next reader
    // repaint them; marking the error recoverable returns it at once.
    return if (result is ReadResult.Error && rowsPainted && !result.isRecoverable)
      ReadResult.Error(result.failure, isRecoverable = true)
    else result
  }

  private fun readRegionPixels(
    reader: ImageReader,
    region: Rectangle?,
    info: TiffInfo?,
    cancel: () -> Boolean,
    sink: RowSink,
  ): ReadResult<ReadOutcome> {
    val imageWidth = reader.getWidth(0)
    val imageHeight = reader.getHeight(0)
    if (imageWidth <= 0 || imageHeight <= 0) {
      return failedResult("${path.fileName} reports no pixels.")
    }
    // The region must lie wholly inside the image. For a 100×50 image, x = 90 with width 20 ends
    // at 110 and is rejected; this failure is recoverable, so no other reader is tried.
    val selected = region ?: Rectangle(0, 0, imageWidth, imageHeight)
    if (selected.width <= 0 || selected.height <= 0 ||
        selected.x < 0 || selected.y < 0 ||
        selected.x + selected.width > imageWidth || selected.y + selected.height > imageHeight) {
      return ReadResult.Error(
        DegreeFormat.LoadFailure(FailureKind.FAILED, "Region $selected is outside the ${imageWidth}×${imageHeight} image."),
        isRecoverable = true
      )
    }
    // A reader that cannot report its raw type leaves imageType null. The sample size then falls
    // back to 32, which readInBands counts as 4 bytes per sample.
    val imageType = runCatching { reader.getRawImageType(0) }.getOrNull()
    val sampleSize = info?.bitsPerSample ?: imageType?.sampleModel?.getSampleSize(0) ?: 32
    // Reported before any row, so the sink can size its target from the image and region
    // dimensions.
    sink.reportSize(imageWidth, imageHeight, selected.width, selected.height)
    return when (val outcome = readInBands(reader, info, imageType, sampleSize, selected, cancel) { row, rgb ->
      sink.acceptRow(row, rgb)
    }) {
      BandOutcome.Done -> ReadResult.Value(ReadOutcome.Decoded(imageWidth, imageHeight, readerClassName(reader)))
      BandOutcome.Cancelled -> ReadResult.Value(ReadOutcome.Cancelled)
      is BandOutcome.Failed -> outcome.result
    }
  }

  /**
   * Produces a TYPE_INT_RGB preview at the fitted size. Pixels come either from one whole-image
   * read, possibly subsampled, or from band reads of the full source, and in both cases
   * AreaDownsampler averages them down.
   */
  private fun readPixelsInto(
    reader: ImageReader,
    maximumLongestSide: Int,
    info: TiffInfo?,
    allowSubsampling: Boolean,
    reportProgress: () -> Unit,
  ): ReadResult<DegreeFormat> {
    val sourceWidth = reader.getWidth(0)
    val sourceHeight = reader.getHeight(0)
    if (sourceWidth <= 0 || sourceHeight <= 0) {
      return failedResult("${path.fileName} reports no pixels.")
    }
    val (width, height) = fitSize(sourceWidth, sourceHeight, maximumLongestSide)
    val imageType = runCatching { reader.getRawImageType(0) }.getOrNull()
    // The TIFF header's sample size wins over the decoder's sample model.
    val sampleSize = info?.bitsPerSample ?: imageType?.sampleModel?.getSampleSize(0) ?: 32
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    // The image's backing int array; packRow writes finished rows straight into it.
    val directPixels = (image.raster.dataBuffer as DataBufferInt).data
    // Grow the integer step until the subsampled source fits within maxPixels.
    var step = max(1, minOf(sourceWidth / width, sourceHeight / height))
    // For example, a 20000×20000 source fitted to 8192×8192 starts with step 2, giving 10000×10000
    // = 100,000,000, which is over the default 67,108,864; step 3 gives 6667×6667 = 44,448,889 and
    // stops.
    while (ceilDiv(sourceWidth, step).toLong() * ceilDiv(sourceHeight, step) > maxPixels) {
      step++
    }
    // A full-size non-TIFF image whose PNG header matches the reader is read in bands.
    val onePassPng = step == 1 && info == null && onePassNonTiff &&
        PngDecoder.readHeader(path)?.let {
          it.width == sourceWidth && it.height == sourceHeight
        } == true
    val subsampledRead: Boolean
    // This branch decodes the image in a single reader.read call, with subsampling only when step
    // exceeds 1.
    if (canUseSubsampling(allowSubsampling, sampleSize) && !onePassPng) {
      val parameter = reader.defaultReadParam.apply {
        if (step > 1) setSourceSubsampling(step, step, 0, 0)
      }
      val decoded = reader.read(0, parameter)
      // A reader that ignores the subsampling request would return the wrong size, and that would
      // misalign AreaDownsampler; the thrown IOException becomes a failure that lets the next
      // reader try.
      if (decoded.width != ceilDiv(sourceWidth, step) || decoded.height != ceilDiv(sourceHeight, step)) {
        throw IOException("the reader returned ${decoded.width}×${decoded.height} for a ${sourceWidth}×${sourceHeight} image at 1/$step")
      }
      val assembler = AreaDownsampler(sourceWidth, sourceHeight, width, height, step, step) { row, rgb ->
        packRow(directPixels, row, width, rgb)
      }
      val converter = RowConverter(decoded)
      converter.unsupportedReason?.let { return unsupportedResult(it) }
      val rgbRow = IntArray(assembler.samplesPerRow * 3)
      for (row in 0 until decoded.height) {
        converter.writeRgbRow(row, rgbRow)
        assembler.feedRow(rgbRow)
      }
      // Only a read with step above 1 counts as subsampled.
      subsampledRead = step > 1
    } else {
      // Without a step, the assembler receives every source row at full width.
      val assembler = AreaDownsampler(sourceWidth, sourceHeight, width, height) { row, rgb ->
        packRow(directPixels, row, width, rgb)
      }
      // The cancel callback is used here only to report progress before each band (and it is
      // passed on to PngDecoder); it always returns false.
      val outcome = readInBands(reader, info, imageType, sampleSize,
        Rectangle(0, 0, sourceWidth, sourceHeight), {
          reportProgress()
          false
        }) { _, rgb -> assembler.feedRow(rgb) }
      if (outcome is BandOutcome.Failed) return outcome.result
      // With cancel always false, a Cancelled outcome cannot occur.
      check(outcome == BandOutcome.Done) { "This read is never cancelled" }
      subsampledRead = false
    }
    return ReadResult.Value(DegreeFormat.LoadSuccess(image, sourceWidth, sourceHeight, readerClassName(reader), subsampledRead = subsampledRead))
  }

  /** Streams the source rectangle to [sink] row by row, in bands that fit the byte budget.
      A non-TIFF image whose PNG header matches the reader is read by [PngDecoder] in one
      pass instead. */
  private fun readInBands(
    reader: ImageReader,
    info: TiffInfo?,
    imageType: ImageTypeSpecifier?,
    sampleSize: Int,
    source: Rectangle,
    cancel: () -> Boolean,
    sink: (Int, IntArray) -> Unit,
  ): BandOutcome {
    // Resets the counters per call, so readerClassName sees bytes above zero only when PngDecoder
    // handled this read.
    stats.count = 0
    stats.bytes = 0L
    // Estimates decoded bytes per row: 16-bit gives 2, 8-bit or less gives 1, and 32 gives 4. For
    // example, 10000 pixels × 3 samples × 2 bytes is 60,000 bytes per row.
    val bytesPerSample = if (sampleSize == 32) 4 else max(1, sampleSize / 8)
    val samplesPerPixel = (info?.samplesPerPixel ?: imageType?.numBands ?: 4).toLong()
    val rowBytes = source.width.toLong() * samplesPerPixel * bytesPerSample
    // TIFFs never take the PngDecoder path or the larger budget.
    val onePass = info == null && onePassNonTiff
    if (onePass) {
      val header = PngDecoder.readHeader(path)
      if (header != null && header.width == reader.getWidth(0) && header.height == reader.getHeight(0)) {
        val result = PngDecoder.readRegion(path, header, source, 128, cancel) { row, rgb ->
          sink(row, rgb)
        }
        // Kept at 1 or more so a PNG read that reports zero bytes is still named as PngDecoder's.
        stats.bytes = max(1L, result.bytesRead)
        return if (result is PngDecoder.ReadResult.Cancelled) BandOutcome.Cancelled
          else BandOutcome.Done
      }
    }
    // With the defaults a one-pass read gets 268,435,456 bytes, and other reads get 100,663,296.
    val effectiveBandBudget =
      if (onePass) max(bandBudgetBytes, nonTiffReadBudgetBytes) else bandBudgetBytes
    if (rowBytes > effectiveBandBudget) {
      return BandOutcome.Failed(failedResult("${path.fileName} is too wide to read in bands (${source.width} px)."))
    }
    // Rows per band under the budget. For example, 100,663,296 / 60,000 gives 1677 rows.
    val step = max(1L, effectiveBandBudget / rowBytes).toInt()
    // A non-TIFF band also holds no more than maxPixels pixels.
    val rowsPerRead = if (onePass) {
      minOf(step, max(1L, maxPixels / source.width).toInt())
    } else step
    val rgbRow = IntArray(source.width * 3)
    // Row numbers passed to the sink count from the top of source, not from the top of the image.
    for (top in 0 until source.height step rowsPerRead) {
      // Checked before each band, so a cancel takes effect between bands and never within one.
      if (cancel()) return BandOutcome.Cancelled
      val rows = minOf(rowsPerRead, source.height - top)
      val parameter = reader.defaultReadParam.apply {
        sourceRegion = Rectangle(source.x, source.y + top, source.width, rows)
      }
      stats.count++
      val band = reader.read(0, parameter)
      // A band of the wrong size would shift rows, so it is thrown as an IOException, which
      // withInput turns into a failure that lets the next reader try.
      if (band.width != source.width || band.height != rows) {
        throw IOException("the reader returned ${band.width}×${band.height} for a ${source.width}×$rows band")
      }
      val converter = RowConverter(band)
      converter.unsupportedReason?.let { return BandOutcome.Failed(unsupportedResult(it)) }
      // rgbRow is reused for every row, so a sink that keeps rows must copy them.
      for (row in 0 until rows) {
        converter.writeRgbRow(row, rgbRow)
        sink(top + row, rgbRow)
      }
    }
    return BandOutcome.Done
  }

  /**
   * Non-recoverable, so the next candidate reader still gets a try.
   */
  private fun failedResult(message: String): ReadResult.Error =
    ReadResult.Error(DegreeFormat.LoadFailure(FailureKind.FAILED, message))

  /**
   * Recoverable: a sample layout no reader can convert ends the probe at once.
   */
  private fun unsupportedResult(reason: String): ReadResult.Error =
    ReadResult.Error(DegreeFormat.LoadFailure(FailureKind.UNSUPPORTED_SAMPLES, "${path.fileName}: $reason"), true)

  /**
   * For example, a fit of 10000×9000 (90,000,000 pixels) against 67,108,864 scales by about 0.8635
   * to 8635×7771 = 67,102,585. The loop below only trims a product that is still over after
   * rounding.
   */
  private fun fitSize(sourceWidth: Int, sourceHeight: Int, maximumLongestSide: Int): Pair<Int, Int> {
    var (width, height) = Sha256Digests.fit(sourceWidth, sourceHeight, maximumLongestSide)
    if (width.toLong() * height > maxPixels) {
      // Area scales with the square of the linear scale.
      val scale = sqrt(maxPixels / (width.toDouble() * height))
      width = max(1, (width * scale).toInt())
      height = max(1, (height * scale).toInt())
      // Trim the larger side until the product is within the ceiling.
      while (width.toLong() * height > maxPixels) {
        if (width >= height) width-- else height--
      }
    }
    return width to height
  }

  /**
   * Packs triplets into 0xRRGGBB, assuming each channel is already in the range 0 to 255.
   */
  private fun packRow(rgbBuffer: IntArray, bufferRow: Int, width: Int, rgb: IntArray) {
    val base = bufferRow * width
    for (x in 0 until width) {
      rgbBuffer[base + x] = rgb[x * 3] shl 16 or (rgb[x * 3 + 1] shl 8) or rgb[x * 3 + 2]
    }
  }

  /**
   * Rounds up for positive values, so ceilDiv(10, 3) is 4; it matches the size a subsampled read
   * returns.
   */
  private fun ceilDiv(value: Int, divisor: Int): Int = (value + divisor - 1) / divisor

  /** Receives the rows of a region read as RGB triplets. */
  interface RowSink {
    fun reportSize(sourceWidth: Int, sourceHeight: Int, regionWidth: Int, regionHeight: Int)
    fun acceptRow(sourceY: Int, rgb: IntArray)
  }

  /**
   * Done and Cancelled carry nothing; Failed carries the error that is passed up unchanged.
   */
  private sealed interface BandOutcome {
    data object Done : BandOutcome
    data object Cancelled : BandOutcome
    class Failed(val result: ReadResult.Error) : BandOutcome
  }

  private sealed interface ReadResult<out T> {
    class Value<T>(val value: T) : ReadResult<T>
    /**
     * isRecoverable true makes readWithReaders return this error at once instead of trying the
     * next reader.
     */
    class Error(val failure: DegreeFormat.LoadFailure, val isRecoverable: Boolean = false) : ReadResult<Nothing>
  }

  /**
   * Converts the rows of a decoded image to 8-bit RGB triplets, or tells why its samples
   * cannot be converted.
   */
  class RowConverter(private val image: BufferedImage) {
    private val raster = image.raster
    private val bands = raster.numBands
    private val width = raster.width
    private val sampleSize = raster.sampleModel.getSampleSize(0)
    private val dataType = raster.dataBuffer.dataType
    /**
     * getRGB is used for an indexed colour model, for samples under 8 bits, and for 8-bit samples
     * in a colour space other than RGB or grey. For 8-bit RGB or grey, and for wider samples, the
     * raster is read directly below.
     */
    private val rgbAvailable = if (image.colorModel !is IndexColorModel && sampleSize >= 8) {
      sampleSize == 8 && image.colorModel.colorSpace.type.let { it != ColorSpace.TYPE_RGB && it != ColorSpace.TYPE_GRAY }
    } else true
    /**
     * Row buffers are reused for every row, so one converter serves one image and one row at a
     * time.
     */
    private val samples = IntArray(width * bands)
    private val floatSamples = FloatArray(if (dataType == DataBuffer.TYPE_FLOAT) width * bands else 0)
    private val doubleSamples = DoubleArray(if (dataType == DataBuffer.TYPE_DOUBLE) width * bands else 0)
    private val rgbRow = IntArray(if (rgbAvailable) width else 0)
    /**
     * Null means writeRgbRow can convert this image. For example, TYPE_INT data with 16-bit
     * samples falls through to the message.
     */
    val unsupportedReason: String? = when {
      rgbAvailable -> null
      dataType == DataBuffer.TYPE_BYTE && sampleSize == 8 -> null
      dataType == DataBuffer.TYPE_INT && sampleSize <= 8 -> null
      dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT -> null
      dataType == DataBuffer.TYPE_FLOAT || dataType == DataBuffer.TYPE_DOUBLE -> null
      else -> "$sampleSize-bit integer samples have no 8-bit rule"
    }

    // Writes one row as RGB triplets; a grey image repeats its first band.
    fun writeRgbRow(row: Int, rgb: IntArray) {
      if (rgbAvailable) {
        image.getRGB(0, row, width, 1, rgbRow, 0, width)
        for (x in 0 until width) {
          val pixel = rgbRow[x]
          rgb[x * 3] = pixel shr 16 and 0xff
          rgb[x * 3 + 1] = pixel shr 8 and 0xff
          rgb[x * 3 + 2] = pixel and 0xff
        }
        return
      }
      // A USHORT of 16 bits and a signed SHORT go through ColorScale, while float and double
      // samples use ColorScale.toByteChannel.
      when (dataType) {
        DataBuffer.TYPE_USHORT -> {
          raster.getPixels(0, row, width, 1, samples)
          if (sampleSize == 16) writeChannels(rgb) { ColorScale.scale16To8(samples[it]) }
          else {
            // Scales a narrower unsigned sample linearly. For example, with 12 bits the maximum is
            // 4095 and 2048 becomes 127.
            val maximum = (1 shl sampleSize) - 1
            writeChannels(rgb) { ((samples[it] * 255) / maximum).coerceIn(0, 255) }
          }
        }
        DataBuffer.TYPE_SHORT -> {
          raster.getPixels(0, row, width, 1, samples)
          writeChannels(rgb) { ColorScale.scaleSigned16To8(samples[it]) }
        }
        DataBuffer.TYPE_FLOAT -> {
          raster.getPixels(0, row, width, 1, floatSamples)
          writeChannels(rgb) { ColorScale.toByteChannel(floatSamples[it]) }
        }
        DataBuffer.TYPE_DOUBLE -> {
          raster.getPixels(0, row, width, 1, doubleSamples)
          writeChannels(rgb) { ColorScale.toByteChannel(doubleSamples[it]) }
        }
        else -> {
          raster.getPixels(0, row, width, 1, samples)
          // Byte or narrow int samples are taken as 8-bit values and only clamped.
          writeChannels(rgb) { samples[it].coerceIn(0, 255) }
        }
      }
    }

    /**
     * Takes the first three bands as RGB and drops any further band, such as alpha. With one or
     * two bands, band 0 fills all three channels.
     */
    private inline fun writeChannels(rgb: IntArray, c: (Int) -> Int) {
      for (x in 0 until width) {
        val base = x * bands
        if (bands >= 3) {
          for (offset in 0..2) {
            rgb[x * 3 + offset] = c(base + offset)
          }
        } else {
          val value = c(base)
          rgb[x * 3] = value
          rgb[x * 3 + 1] = value
          rgb[x * 3 + 2] = value
        }
      }
    }
  }

  /**
   * count is the number of band reads; bytes is PngDecoder's byte count, and it stays 0 when an
   * ImageIO reader did the work.
   */
  class ReadCounter {
    var count: Int = 0
    var bytes: Long = 0
  }

  companion object {
    // Subsampled reads are used only for samples of at most eight bits.
    fun canUseSubsampling(allowed: Boolean, sampleSize: Int): Boolean =
      allowed && sampleSize <= 8

    /**
     * Lets loadImage return a load failure as is, since it is itself a DegreeFormat.
     */
    private fun identity(failure: DegreeFormat.LoadFailure): DegreeFormat = failure
  }
}
