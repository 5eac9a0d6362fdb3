/*
 * Turns FITS and XISF image files into downsampled previews, pooled crops and frame-level
 * statistics. Each public entry reads the first eight bytes and picks the FITS or XISF path. That
 * path asks the format reader for the layout, then streams pixel values into per-cell sums, maxima
 * and counts, which GridCell or CropRegion turns into the result. Uncompressed preview and crop
 * data is read one band of rows at a time, compressed XISF data is read and decompressed whole
 * first, and statistics read only a few chosen rows. Scratch arrays live in the instance's fields
 * and grow on demand, so consecutive calls on one instance reuse them.
 */
package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.math.abs
import kotlin.math.max

/**
 * Reads the pixels of a FITS or XISF file (detected by its signature) into a pooled preview, a pooled
 * crop, or source statistics. Uncompressed pixel rows are read in bands of the pool factor.
 * An instance keeps scratch buffers between calls, so it serves one call at a time.
 */
class PreviewLoader {

    /**
     * These scratch buffers only grow: a size check or ensureCapacity swaps in a larger array when
     * a call needs more, and never shrinks one. Old contents are not carried over, and a buffer
     * may be longer than the current request.
     */
    private var compressedBuffer = EMPTY_BYTES            // stored (compressed) pixel-data payload
    private var decodedBuffer = EMPTY_BYTES               // decompressed pixel data
    private var rowBuffer = EMPTY_BYTES                   // one band of raw rows
    private var scratchFloats = EMPTY_FLOATS              // sink work space
    private var maxBuffer = EMPTY_FLOATS                  // per-cell maxes
    private var countBuffer = EMPTY_INTS                  // per-cell sample counts

    // Accumulators for n cells: fresh sums, reused maxes and counts reset to -inf and 0.
    private fun newAccumulator(n: Int): SensorModel {
        // After an earlier, larger call, maxes and counts may be longer than n. Only their first n
        // entries are reset, so the pooling loops must index below n. sums is allocated anew on
        // every call.
        val maxes = if (maxBuffer.size >= n) maxBuffer else FloatArray(n).also { maxBuffer = it }
        val counts = if (countBuffer.size >= n) countBuffer else IntArray(n).also { countBuffer = it }
        maxes.fill(Float.NEGATIVE_INFINITY, 0, n)
        counts.fill(0, 0, n)
        return SensorModel(
            sums = FloatArray(n),
            maxima = maxes,
            counts = counts,
        )
    }

    // Sink for the preview's statistics samples; its work space is the instance's scratch floats.
    private fun createPixelSink(width: Int, height: Int, cfaPattern: String?) =
        StatisticsSampler(width, height, cfaPattern, scratch = { n ->
            (if (scratchFloats.size >= n) scratchFloats else FloatArray(n)).also { scratchFloats = it }
        })

    // => DecodeResult, keyed off the file signature.
    fun loadPreview(path: Path, maxWidth: Int, maxHeight: Int): DecodeResult {
        // Bad bounds are a caller error, so require throws IllegalArgumentException instead of
        // returning a Failed result the way file problems do.
        require(maxWidth > 0 && maxHeight > 0) { "preview bounds ${maxWidth}x$maxHeight" }
        // The product is taken in Long so large bounds cannot overflow Int; for example, 4000x3000
        // is 12,000,000 and is rejected.
        require(maxWidth.toLong() * maxHeight <= 8_000_000L) {
            "preview bounds ${maxWidth}x$maxHeight exceed 8000000 pixels"
        }
        // Only an I/O error while reading the signature becomes Failed here. A short file yields a
        // shorter string that matches neither signature and falls to the else branch.
        val signature = try {
            readSignature(path)
        } catch (e: IOException) {
            return DecodeResult.Failed("cannot read file: ${e.message}")
        }
        // The FITS literal ends in two spaces, so both literals are exactly eight characters, the
        // most readSignature returns.
        return when (signature) {
            "SIMPLE  " -> loadPreviewFits(path, maxWidth, maxHeight)
            "XISF0100" -> loadPreviewXisf(path, maxWidth, maxHeight)
            else -> DecodeResult.Failed("neither FITS nor XISF")
        }
    }

    // Full-frame pooled preview of a FITS image, read in bands of the pool factor. 16-bit and float32
    // samples are scaled by BSCALE/BZERO, non-finite values are skipped, and the rows the sink samples
    // are fed to it in the same pass.
    private fun loadPreviewFits(path: Path, maxWidth: Int, maxHeight: Int): DecodeResult =
        when (val parsed = FitsLayoutReader.readLayout(path)) {
            is ParseResult.Failed -> DecodeResult.Failed(parsed.reason)
            is ParseResult.Unsupported -> DecodeResult.Unsupported(parsed.reason)
            is ParseResult.Ok -> {
                val layout = parsed.layout
                // GridCell picks the pool factor and output grid from the source size and the
                // bounds, and carries the statistics sink. The accumulator is sized by its
                // scaledArea because the loop below indexes cells through filter.scaledWidth.
                val filter = GridCell.create(
                    layout.width, layout.height, maxWidth, maxHeight, layout.cfaPattern,
                    createPixelSink(layout.width, layout.height, layout.cfaPattern),
                )
                val acc = newAccumulator(filter.scaledArea)
                val sums = acc.sums; val maxes = acc.maxima; val counts = acc.counts
                val settings = filter.settings
                val width = layout.width
                val height = layout.height
                val factor = filter.scale
                val scaledWidth = filter.scaledWidth
                // rowBytes is the byte size of one image row. The band buffer holds factor rows,
                // so each read fills one whole row of cells.
                val rowBytes = width * layout.bytesPerPixel
                val zero = layout.bzero.toFloat()
                val scale = layout.bscale.toFloat()
                // Only BITPIX 16 is read as integers; any other layout that readLayout accepts is
                // read as 32-bit floats here.
                val intPixels = layout.bitpix == 16
                // The field is reassigned before the local is taken, so a grown buffer is kept for
                // the next call.
                rowBuffer = ensureCapacity(rowBuffer, rowBytes * factor)
                val bytes = rowBuffer
                // raw sample at pixel i of the band, scaled by BSCALE and BZERO
                fun fitsValue(i: Int): Float {
                    val raw = if (intPixels) FitsLayoutReader.readInt16(bytes, i * 2).toFloat()
                    else FitsLayoutReader.readFloat32(bytes, i * 4)
                    // For example, BZERO 32768 with BSCALE 1 maps a raw -32768 to 0 and a raw
                    // 32767 to 65535.
                    return zero + scale * raw
                }
                try {
                    // use is inline, so a return from inside the lambda leaves loadPreviewFits
                    // directly, and the channel is still closed on the way out.
                    Files.newByteChannel(path, StandardOpenOption.READ).use { channel ->
                        channel.position(layout.dataOffsetBytes)
                        var y = 0
                        while (y < height) {
                            // The last band may be short: a height of 10 with factor 4 reads bands
                            // of 4, 4 and 2 rows.
                            val rows = if (y + factor <= height) factor else height - y
                            // readFully returns false only at end of file. A file shorter than its
                            // header implies therefore stops here, reporting how many rows were
                            // already pooled.
                            if (!readFully(channel, bytes, rows * rowBytes)) {
                                return DecodeResult.Failed("pixel data ends after $y of $height rows (truncated, or not fully copied)")
                            }
                            for (k in 0 until rows) {
                                // cell row by division of the image row
                                val row = ((y + k) / factor) * scaledWidth
                                var col = 0
                                var cx = 0
                                while (col < width) {
                                    // Each cell spans factor columns, and the last one in a row
                                    // takes what is left. With width 10 and factor 4, the cells
                                    // cover columns 0-3, 4-7 and 8-9.
                                    val nextBlock = if (col + factor < width) col + factor else width
                                    val index = row + cx
                                    // The cell's running values are kept in locals for the inner
                                    // loop and written back once per cell.
                                    var sum = sums[index]; var maxValue = maxes[index]; var samples = counts[index]
                                    while (col < nextBlock) {
                                        val value = fitsValue((k * width) + col)
                                        // abs(value) <= Float.MAX_VALUE is false for NaN and for
                                        // both infinities, so such pixels add to neither the sum
                                        // nor the count, and a cell with no finite pixels keeps
                                        // count 0 and max -inf.
                                        if (abs(value) <= Float.MAX_VALUE) { sum += value; samples++; if (value > maxValue) maxValue = value }
                                        col++
                                    }
                                    sums[index] = sum; maxes[index] = maxValue; counts[index] = samples
                                    cx++
                                }
                            }
                            // feed the sampled rows of this band to the sink, cfaSize pixels per period
                            if (settings != null) {
                                for (k in 0 until rows) {
                                    if (!settings.isSampled(y + k)) continue
                                    // From each period start, x takes cfaSize consecutive columns.
                                    // Width 10 with periodY 4 and cfaSize 2 gives x = 0, 1, 4, 5,
                                    // 8, 9, and the break stops a group cut off by the right edge.
                                    for (period in 0 until width step settings.periodY) {
                                        for (c in 0 until settings.cfaSize) {
                                            val x = period + c
                                            if (x >= width) break
                                            // Values reach the sink as scaled, without the finite
                                            // check that the pooling loop applies.
                                            settings.addSample(fitsValue((k * width) + x))
                                        }
                                    }
                                }
                            }
                            y += rows
                        }
                    }
                } catch (e: IOException) {
                    // An I/O error mid-read discards the partial accumulation and reports the
                    // whole preview as failed.
                    return DecodeResult.Failed("cannot read pixel data: ${e.message}")
                }
                // The clip points depend only on the FITS data type, through defaultLowClip and
                // defaultHighClip.
                DecodeResult.Ok(filter.render(acc, layout.cfaPattern, defaultLowClip(layout), defaultHighClip(layout)))
            }
        }

    // Full-frame pooled preview of an XISF image: uncompressed pixel data is read in bands of the pool
    // factor, compressed data is read whole and decompressed first. A declared checksum is computed over
    // the stored bytes and a mismatch is reported on the result.
    private fun loadPreviewXisf(path: Path, maxWidth: Int, maxHeight: Int): DecodeResult =
        when (val decoded = XisfDecoder.decodeFile(path)) {
            is XisfResult.Failed -> DecodeResult.Failed(decoded.reason)
            is XisfResult.Unsupported -> DecodeResult.Unsupported(decoded.reason)
            is XisfResult.Ok -> {
                val layout = decoded.layout
                // mono only
                if (layout.channels != 1) {
                    return DecodeResult.Unsupported("${layout.channels}-channel images are not supported (mono only)")
                }
                val type = layout.sampleFormat
                val bytesPerSample = type.bytesPerSample
                // Same grid setup as the FITS path; the pool factor chosen here also sets how many
                // rows each uncompressed read takes.
                val filter = GridCell.create(
                    layout.width, layout.height, maxWidth, maxHeight, layout.cfaPattern,
                    createPixelSink(layout.width, layout.height, layout.cfaPattern),
                )
                val acc = newAccumulator(filter.scaledArea)
                val compression = layout.compression
                // null when the header declares no checksum
                val checker = DigestSpecParser.parseSpec(layout.checksum)
                // On the uncompressed branch the checker is updated band by band in file order, so
                // it digests every row read from the attachment, as one pass over the whole would.
                if (compression == null) {
                    val rowBytes = layout.width * bytesPerSample
                    val factor = filter.scale
                    val height = layout.height
                    rowBuffer = ensureCapacity(rowBuffer, rowBytes * factor)
                    val bytes = rowBuffer
                    try {
                        Files.newByteChannel(path, StandardOpenOption.READ).use { channel ->
                            channel.position(layout.attachmentOffset)
                            var y = 0
                            while (y < height) {
                                val rows = if (y + factor <= height) factor else height - y
                                if (!readFully(channel, bytes, rows * rowBytes)) {
                                    return DecodeResult.Failed("pixel data ends after $y of $height rows (truncated, or not fully copied)")
                                }
                                checker?.update(bytes, 0, rows * rowBytes)
                                // Pools the band and feeds its sampled rows to the sink; firstRow
                                // y places the band at the right cell row of the grid.
                                accumulateGridRowSpan(acc, filter, y, rows, bytes, type)
                                y += rows
                            }
                        }
                    } catch (e: IOException) {
                        return DecodeResult.Failed("cannot read pixel data: ${e.message}")
                    }
                } else {
                    // A shuffled payload uses its declared item size and an unshuffled one counts
                    // as 1. Any size other than 1 or the sample width is refused, e.g. an item
                    // size of 4 on 16-bit samples.
                    val shuffle = if (compression.isShuffled) compression.itemSize else 1
                    if (shuffle != 1 && shuffle != bytesPerSample) {
                        return DecodeResult.Unsupported("byte shuffle item size ${compression.itemSize} does not match the $bytesPerSample-byte ${type.wireName} sample format")
                    }
                    // The whole stored payload is read into memory before decompression.
                    // attachmentBytes is the stored size and byteCount the decoded size, so the
                    // two buffers are sized separately.
                    compressedBuffer = ensureCapacity(compressedBuffer, layout.attachmentBytes)
                    val packed = compressedBuffer
                    // readPixelBytes returns null on success, so the let returns from the function
                    // only when the read failed.
                    readPixelBytes(path, layout.attachmentOffset, packed, layout.attachmentBytes)?.let { return it }
                    // The checksum covers the stored bytes, which are still compressed here,
                    // before they are decompressed.
                    checker?.update(packed, 0, layout.attachmentBytes)
                    decodedBuffer = ensureCapacity(decodedBuffer, layout.byteCount)
                    val unpacked = decodedBuffer
                    val unpackedBytes = try {
                        XisfDecompressor.decompress(compression, packed, layout.attachmentBytes, unpacked)
                    } catch (e: DecompressionException) {
                        return DecodeResult.Failed("compressed pixel data is corrupt: ${e.message}")
                    }
                    // A size mismatch fails even when decompression threw nothing, since the
                    // pooling loops index the buffer by the header's width and height.
                    if (unpackedBytes != layout.byteCount) {
                        return DecodeResult.Failed("decompressed $unpackedBytes bytes but the header states ${layout.byteCount}")
                    }
                    // Unshuffled data is laid out like rows read from a file, so the whole plane
                    // goes through accumulateGridRowSpan as a single span of height rows from row
                    // 0. Shuffled data is read through RawSampleBytes in accumulateRows.
                    if (shuffle == 1) {
                        accumulateGridRowSpan(acc, filter, 0, layout.height, unpacked, type)
                    } else {
                        accumulateRows(acc, filter, unpacked, layout.sampleCount, type)
                    }
                }
                // A missing checksum or a match leaves the verdict null. A mismatch is passed to
                // render instead of failing, so the preview is still returned.
                val checksumVerdict = if (checker != null && !checker.matches()) {
                    "its XISF checksum does not match the pixel data (damaged, or not fully copied)"
                } else null
                DecodeResult.Ok(
                    filter.render(
                        acc, layout.cfaPattern,
                        blackPointOf(layout), whitePointOf(layout),
                        checksumFailure = checksumVerdict,
                    ),
                )
            }
        }

    // 16-bit FITS images clip at the scaled signed 16-bit range, float images at 0..1.
    private fun defaultLowClip(layout: FitsImageLayout): Float =
        if (layout.bitpix == 16) layout.applyScaling(-32768.0).toFloat() else 0f

    /**
     * 16-bit data clips at 32767 mapped through the layout's scaling; all other data clips at 1.
     */
    private fun defaultHighClip(layout: FitsImageLayout): Float =
        if (layout.bitpix == 16) layout.applyScaling(32767.0).toFloat() else 1f

    /**
     * Crop of [cropWidth]x[cropHeight] pixels at ([originX], [originY]), pooled by [poolFactor].
     * => DecodeResult. On the uncompressed paths only the crop's rows are read, in bands of the pool factor.
     */
    fun loadCrop(
        path: Path,
        originX: Int,
        originY: Int,
        cropWidth: Int,
        cropHeight: Int,
        poolFactor: Int,
    ): DecodeResult {
        require(cropWidth > 0 && cropHeight > 0) { "crop size ${cropWidth}x$cropHeight" }
        require(poolFactor > 0) { "crop pool factor $poolFactor" }
        // The output size is taken from the requested crop, rounded up on each axis. For example,
        // 1000x750 at factor 4 gives 250x188, which is 47,000 pixels; the product is computed in
        // Long.
        val pixels = ceilDiv(cropWidth, poolFactor).toLong() * ceilDiv(cropHeight, poolFactor)
        require(pixels <= 8_000_000L) {
            "crop ${cropWidth}x$cropHeight at 1:$poolFactor produces $pixels pixels, over 8000000"
        }
        // Same signature dispatch and error handling as loadPreview.
        val signature = try {
            readSignature(path)
        } catch (e: IOException) {
            return DecodeResult.Failed("cannot read file: ${e.message}")
        }
        return when (signature) {
            "SIMPLE  " -> loadCropFits(path, originX, originY, cropWidth, cropHeight, poolFactor)
            "XISF0100" -> loadCropXisf(path, originX, originY, cropWidth, cropHeight, poolFactor)
            else -> DecodeResult.Failed("neither FITS nor XISF")
        }
    }

    // Pool-mean of the crop region of a FITS image. The channel starts at the crop's first row and only
    // the region's columns are converted; otherwise value handling mirrors loadPreviewFits.
    private fun loadCropFits(
        path: Path, originX: Int, originY: Int, cropWidth: Int, cropHeight: Int, poolFactor: Int,
    ): DecodeResult =
        when (val parsed = FitsLayoutReader.readLayout(path)) {
            is ParseResult.Failed -> DecodeResult.Failed(parsed.reason)
            is ParseResult.Unsupported -> DecodeResult.Unsupported(parsed.reason)
            is ParseResult.Ok -> {
                val layout = parsed.layout
                // CropRegion decides the region that is actually read. Below, its originX,
                // originY, extents and factor are used; the arguments themselves are only passed
                // to create.
                val region = CropRegion.create(
                    layout.width, layout.height, originX, originY, cropWidth, cropHeight,
                    layout.cfaPattern, poolFactor,
                )
                // Cells are indexed through region.alignedWidth, so the accumulator is sized by
                // alignedPixelCount.
                val acc = newAccumulator(region.alignedPixelCount)
                val sums = acc.sums; val maxes = acc.maxima; val counts = acc.counts
                val width = layout.width
                val bytesPerPixel = layout.bytesPerPixel
                // fileRowBytes is a Long so that the region's origin row times the row size forms
                // the seek offset in Long arithmetic. rowBytes sizes the band buffer.
                val fileRowBytes = width.toLong() * bytesPerPixel
                val rowBytes = width * bytesPerPixel
                val factor = region.factor
                val regionHeight = region.extentHeight
                val regionWidth = region.extentWidth
                val regionOriginX = region.originX
                val zero = layout.bzero.toFloat()
                val scale = layout.bscale.toFloat()
                val intPixels = layout.bitpix == 16
                // Whole file rows are read even for a narrow crop; only the region's columns are
                // converted afterwards.
                rowBuffer = ensureCapacity(rowBuffer, rowBytes * factor)
                val bytes = rowBuffer
                // same FITS value model as loadPreviewFits: raw sample through BSCALE/BZERO
                fun fitsValue(i: Int): Float {
                    val raw = if (intPixels) FitsLayoutReader.readInt16(bytes, i * 2).toFloat()
                    else FitsLayoutReader.readFloat32(bytes, i * 4)
                    return zero + scale * raw
                }
                try {
                    Files.newByteChannel(path, StandardOpenOption.READ).use { channel ->
                        channel.position(layout.dataOffsetBytes + region.originY * fileRowBytes)
                        // y counts rows from the region's first row, so the crop's cell rows start
                        // at 0.
                        var y = 0
                        while (y < regionHeight) {
                            val rows = if (y + factor <= regionHeight) factor else regionHeight - y
                            if (!readFully(channel, bytes, rows * rowBytes)) {
                                return DecodeResult.Failed("pixel data ends after $y of $regionHeight rows (truncated, or not fully copied)")
                            }
                            for (k in 0 until rows) {
                                // This is the cell row within the crop grid: with factor 2, region
                                // rows 0-1 fall in cell row 0 and rows 2-3 in cell row 1.
                                val row = ((y + k) / factor) * region.alignedWidth
                                var col = 0
                                var cx = 0
                                while (col < regionWidth) {
                                    val nextBlock = if (col + factor < regionWidth) col + factor else regionWidth
                                    val index = row + cx
                                    var sum = sums[index]; var maxValue = maxes[index]; var samples = counts[index]
                                    while (col < nextBlock) {
                                        // k*width selects the row inside the band buffer, and
                                        // regionOriginX skips the file columns to the left of the
                                        // crop.
                                        val value = fitsValue((k * width) + regionOriginX + col)
                                        if (abs(value) <= Float.MAX_VALUE) {
                                            sum += value; samples++
                                            if (value > maxValue) maxValue = value
                                        }
                                        col++
                                    }
                                    sums[index] = sum; maxes[index] = maxValue; counts[index] = samples
                                    cx++
                                }
                            }
                            y += rows
                        }
                    }
                } catch (e: IOException) {
                    return DecodeResult.Failed("cannot read pixel data: ${e.message}")
                }
                // Clip points follow the FITS data type, as in the preview.
                DecodeResult.Ok(region.buildRequest(acc, layout.cfaPattern, defaultLowClip(layout), defaultHighClip(layout)))
            }
        }

    // Crop of an XISF image. The uncompressed path reads only the crop's rows; the compressed path
    // decompresses the whole plane first. No checksum is verified here.
    private fun loadCropXisf(
        path: Path, originX: Int, originY: Int, cropWidth: Int, cropHeight: Int, poolFactor: Int,
    ): DecodeResult =
        when (val decoded = XisfDecoder.decodeFile(path)) {
            is XisfResult.Failed -> DecodeResult.Failed(decoded.reason)
            is XisfResult.Unsupported -> DecodeResult.Unsupported(decoded.reason)
            is XisfResult.Ok -> {
                val layout = decoded.layout
                // mono only
                if (layout.channels != 1) {
                    return DecodeResult.Unsupported("${layout.channels}-channel images are not supported (mono only)")
                }
                val type = layout.sampleFormat
                val bytesPerSample = type.bytesPerSample
                // The region is set up as in the FITS crop; only the byte source differs below.
                val region = CropRegion.create(
                    layout.width, layout.height, originX, originY, cropWidth, cropHeight,
                    layout.cfaPattern, poolFactor,
                )
                val acc = newAccumulator(region.alignedPixelCount)
                val compression = layout.compression
                if (compression == null) {
                    // Here the row size is an Int and is widened only when multiplied by the
                    // origin row to form the seek offset.
                    val fileRowBytes = layout.width * bytesPerSample
                    val rowOffset = layout.attachmentOffset + region.originY.toLong() * fileRowBytes
                    val factor = region.factor
                    val regionHeight = region.extentHeight
                    // The band buffer holds factor full file rows, as in the FITS crop.
                    rowBuffer = ensureCapacity(rowBuffer, fileRowBytes * factor)
                    val bytes = rowBuffer
                    try {
                        Files.newByteChannel(path, StandardOpenOption.READ).use { channel ->
                            channel.position(rowOffset)
                            var y = 0
                            while (y < regionHeight) {
                                val rows = if (y + factor <= regionHeight) factor else regionHeight - y
                                if (!readFully(channel, bytes, rows * fileRowBytes)) {
                                    return DecodeResult.Failed("pixel data ends after $y of $regionHeight rows (truncated, or not fully copied)")
                                }
                                // y is relative to the region, so accumulateCropRow places this
                                // band at cell row y / factor.
                                accumulateCropRow(acc, region, layout.width, y, rows, bytes, type)
                                y += rows
                            }
                        }
                    } catch (e: IOException) {
                        return DecodeResult.Failed("cannot read pixel data: ${e.message}")
                    }
                } else {
                    val shuffle = if (compression.isShuffled) compression.itemSize else 1
                    if (shuffle != 1 && shuffle != bytesPerSample) {
                        return DecodeResult.Unsupported("byte shuffle item size ${compression.itemSize} does not match the $bytesPerSample-byte ${type.wireName} sample format")
                    }
                    // The compressed path reads and decompresses the whole plane, even for a small
                    // crop; the crop's samples are then picked out of the decoded buffer.
                    compressedBuffer = ensureCapacity(compressedBuffer, layout.attachmentBytes)
                    val packed = compressedBuffer
                    readPixelBytes(path, layout.attachmentOffset, packed, layout.attachmentBytes)?.let { return it }
                    decodedBuffer = ensureCapacity(decodedBuffer, layout.byteCount)
                    val unpacked = decodedBuffer
                    val unpackedBytes = try {
                        XisfDecompressor.decompress(compression, packed, layout.attachmentBytes, unpacked)
                    } catch (e: DecompressionException) {
                        return DecodeResult.Failed("compressed pixel data is corrupt: ${e.message}")
                    }
                    if (unpackedBytes != layout.byteCount) {
                        return DecodeResult.Failed("decompressed $unpackedBytes bytes but the header states ${layout.byteCount}")
                    }
                    if (shuffle == 1) {
                        // accumulateCropPlane reads unshuffled data through readSample, while the
                        // interleaved variant reads shuffled data through RawSampleBytes.
                        accumulateCropPlane(acc, region, layout.width, unpacked, type)
                    } else {
                        accumulateCropPlaneInterleaved(acc, region, layout.width, unpacked, layout.sampleCount, type)
                    }
                }
                DecodeResult.Ok(region.buildRequest(acc, layout.cfaPattern, blackPointOf(layout), whitePointOf(layout)))
            }
        }

    // Crop pool-reduce over a whole decoded plane, reading samples at the crop's offsets.
    private fun accumulateCropPlane(acc: SensorModel, region: CropRegion, width: Int, bytes: ByteArray, type: SampleType) {
        val sums = acc.sums; val maxes = acc.maxima; val counts = acc.counts
        val factor = region.factor
        val regionWidth = region.extentWidth
        // cy runs over the region's rows. Because the buffer holds the whole decoded plane, the
        // absolute pixel index adds the region's origin.
        for (cy in 0 until region.extentHeight) {
            val row = (cy / factor) * region.alignedWidth
            var col = 0
            var cx = 0
            while (col < regionWidth) {
                val nextBlock = if (col + factor < regionWidth) col + factor else regionWidth
                val index = row + cx
                var sum = sums[index]; var maxValue = maxes[index]; var samples = counts[index]
                while (col < nextBlock) {
                    // This is computed in Long; readSample multiplies it by the sample width
                    // before converting to an Int array index.
                    val pixel = ((region.originY + cy).toLong() * width) + region.originX + col
                    val value = readSample(bytes, pixel, type)
                    if (abs(value) <= Float.MAX_VALUE) { sum += value; samples++; if (value > maxValue) maxValue = value }
                    col++
                }
                sums[index] = sum; maxes[index] = maxValue; counts[index] = samples
                cx++
            }
        }
    }

    // Like accumulateCropPlane, but samples are read through RawSampleBytes with the plane's sample
    // count, for byte-shuffled payloads.
    private fun accumulateCropPlaneInterleaved(
        acc: SensorModel, region: CropRegion, width: Int, bytes: ByteArray, planeSize: Int, type: SampleType,
    ) {
        val sums = acc.sums; val maxes = acc.maxima; val counts = acc.counts
        val factor = region.factor
        val regionWidth = region.extentWidth
        for (cy in 0 until region.extentHeight) {
            val row = (cy / factor) * region.alignedWidth
            var col = 0
            var cx = 0
            while (col < regionWidth) {
                val nextBlock = if (col + factor < regionWidth) col + factor else regionWidth
                val index = row + cx
                var sum = sums[index]; var maxValue = maxes[index]; var samples = counts[index]
                while (col < nextBlock) {
                    // The plane index is narrowed to Int here because RawSampleBytes takes an Int
                    // sample index alongside planeSize.
                    val i = ((region.originY + cy).toLong() * width + region.originX + col).toInt()
                    val value = when (type) {
                        // UINT8 samples are one byte each and are read directly. UINT32 is masked
                        // through Long to stay unsigned, so the bits 0xFFFFFFFF give 4294967295
                        // rather than -1.
                        SampleType.UINT8 -> (bytes[i].toInt() and 0xFF).toFloat()
                        SampleType.UINT16 -> RawSampleBytes.readUInt16(bytes, planeSize, i).toFloat()
                        SampleType.UINT32 -> (RawSampleBytes.readInt32(bytes, planeSize, i).toLong() and 0xFFFF_FFFFL).toFloat()
                        SampleType.FLOAT32 -> Float.fromBits(RawSampleBytes.readInt32(bytes, planeSize, i))
                    }
                    if (abs(value) <= Float.MAX_VALUE) { sum += value; samples++; if (value > maxValue) maxValue = value }
                    col++
                }
                sums[index] = sum; maxes[index] = maxValue; counts[index] = samples
                cx++
            }
        }
    }

    // One band of file rows for the crop: gather only the region's columns, accumulate in place.
    private fun accumulateCropRow(
        acc: SensorModel, region: CropRegion, fileWidth: Int, firstRow: Int, rowCount: Int,
        bytes: ByteArray, type: SampleType,
    ) {
        val sums = acc.sums; val maxes = acc.maxima; val counts = acc.counts
        val factor = region.factor
        val regionWidth = region.extentWidth
        // firstRow + r is the row within the region and picks the cell row, while r alone is the
        // row within the band buffer and picks the byte offset.
        for (r in 0 until rowCount) {
            val row = ((firstRow + r) / factor) * region.alignedWidth
            var col = 0
            var cx = 0
            while (col < regionWidth) {
                val nextBlock = if (col + factor < regionWidth) col + factor else regionWidth
                val index = row + cx
                var sum = sums[index]; var maxValue = maxes[index]; var samples = counts[index]
                while (col < nextBlock) {
                    // fileWidth strides over whole file rows in the band buffer, and originX picks
                    // the crop's columns out of each row.
                    val pixel = r.toLong() * fileWidth + region.originX + col
                    val value = readSample(bytes, pixel, type)
                    if (abs(value) <= Float.MAX_VALUE) { sum += value; samples++; if (value > maxValue) maxValue = value }
                    col++
                }
                sums[index] = sum; maxes[index] = maxValue; counts[index] = samples
                cx++
            }
        }
    }

    // Pools rowCount full-width rows starting at image row firstRow, then feeds the sampled ones
    // among them to the filter's sink.
    private fun accumulateGridRowSpan(
        acc: SensorModel, filter: GridCell, firstRow: Int, rowCount: Int, bytes: ByteArray, type: SampleType,
    ) {
        val sums = acc.sums; val maxes = acc.maxima; val counts = acc.counts
        val width = filter.width
        val factor = filter.scale
        val scaledWidth = filter.scaledWidth
        for (r in 0 until rowCount) {
            // firstRow is the image row where this span starts. Spans that start on a multiple of
            // factor fill whole cell rows; the whole-plane call passes 0 and the full height.
            val row = ((firstRow + r) / factor) * scaledWidth
            var col = 0
            var cx = 0
            while (col < width) {
                val nextBlock = if (col + factor < width) col + factor else width
                val index = row + cx
                var sum = sums[index]; var maxValue = maxes[index]; var samples = counts[index]
                while (col < nextBlock) {
                    // r.toLong() * width indexes within this span's buffer, not the whole image.
                    val value = readSample(bytes, r.toLong() * width + col, type)
                    if (abs(value) <= Float.MAX_VALUE) { sum += value; samples++; if (value > maxValue) maxValue = value }
                    col++
                }
                sums[index] = sum; maxes[index] = maxValue; counts[index] = samples
                cx++
            }
        }
        // Sink sampling runs after pooling and only when settings exist. The row test uses the
        // image row firstRow + r, so band-wise calls and a single whole-plane call sample the same
        // rows.
        val settings = filter.settings ?: return
        for (r in 0 until rowCount) {
            if (!settings.isSampled(firstRow + r)) continue
            for (period in 0 until width step settings.periodY) {
                for (c in 0 until settings.cfaSize) {
                    val x = period + c
                    if (x >= width) break
                    settings.addSample(readSample(bytes, r.toLong() * width + x, type))
                }
            }
        }
    }

    // Full-frame pooling of a byte-shuffled decoded plane, read through RawSampleBytes.
    private fun accumulateRows(acc: SensorModel, filter: GridCell, bytes: ByteArray, planeSize: Int, type: SampleType) {
        val sums = acc.sums; val maxes = acc.maxima; val counts = acc.counts
        val width = filter.width
        val height = filter.height
        val factor = filter.scale
        val scaledWidth = filter.scaledWidth
        // Pools the whole decoded plane row by row. base is the sample index where the row starts,
        // and table is the first cell index of the row's cell row.
        for (row in 0 until height) {
            val base = row * width
            val table = (row / factor) * scaledWidth
            var col = 0
            var cx = 0
            while (col < width) {
                val nextBlock = if (col + factor < width) col + factor else width
                val index = table + cx
                var sum = sums[index]; var maxValue = maxes[index]; var samples = counts[index]
                while (col < nextBlock) {
                    val i = base + col
                    val value = when (type) {
                        SampleType.UINT8 -> (bytes[i].toInt() and 0xFF).toFloat()
                        SampleType.UINT16 -> RawSampleBytes.readUInt16(bytes, planeSize, i).toFloat()
                        SampleType.UINT32 -> (RawSampleBytes.readInt32(bytes, planeSize, i).toLong() and 0xFFFF_FFFFL).toFloat()
                        SampleType.FLOAT32 -> Float.fromBits(RawSampleBytes.readInt32(bytes, planeSize, i))
                    }
                    if (abs(value) <= Float.MAX_VALUE) {
                        sum += value; samples++
                        if (value > maxValue) maxValue = value
                    }
                    col++
                }
                sums[index] = sum; maxes[index] = maxValue; counts[index] = samples
                cx++
            }
        }
        // A second pass over the plane feeds the sink, with the same row and column selection as
        // accumulateGridRowSpan but read through RawSampleBytes.
        val settings = filter.settings ?: return
        for (row in 0 until height) {
            if (!settings.isSampled(row)) continue
            for (period in 0 until width step settings.periodY) {
                for (c in 0 until settings.cfaSize) {
                    val x = period + c
                    if (x >= width) break
                    val i = row * width + x
                    settings.addSample(
                        when (type) {
                            SampleType.UINT8 -> (bytes[i].toInt() and 0xFF).toFloat()
                            SampleType.UINT16 -> RawSampleBytes.readUInt16(bytes, planeSize, i).toFloat()
                            SampleType.UINT32 -> (RawSampleBytes.readInt32(bytes, planeSize, i).toLong() and 0xFFFF_FFFFL).toFloat()
                            SampleType.FLOAT32 -> Float.fromBits(RawSampleBytes.readInt32(bytes, planeSize, i))
                        },
                    )
                }
            }
        }
    }

    // Little-endian sample at sample index [index] of an unshuffled buffer.
    private fun readSample(bytes: ByteArray, index: Long, type: SampleType): Float = when (type) {
        // index is a sample index, scaled by the sample width before it becomes a byte offset;
        // e.g. UINT16 sample 5 starts at byte 10.
        SampleType.UINT8 -> (bytes[index.toInt()].toInt() and 0xFF).toFloat()
        SampleType.UINT16 -> {
            // The low byte comes first: bytes 0x34 then 0x12 give 0x1234, which is 4660.
            val i = ((index * 2)).toInt()
            ((bytes[i].toInt() and 0xFF) or ((bytes[i + 1].toInt() and 0xFF) shl 8)).toFloat()
        }
        // Masking through Long keeps the value unsigned before the Float conversion.
        SampleType.UINT32 -> (readInt32LE(bytes, ((index * 4)).toInt()).toLong() and 0xFFFF_FFFFL).toFloat()
        SampleType.FLOAT32 -> Float.fromBits(readInt32LE(bytes, ((index * 4)).toInt()))
    }

    /** Reads [count] pixel bytes at [offset] through the channel, or a [DecodeResult.Failed]. */
    private fun readPixelBytes(path: Path, offset: Long, bytes: ByteArray, count: Int): DecodeResult? = try {
        // Returns null when all count bytes arrived, and callers return any non-null result as
        // their own.
        Files.newByteChannel(path, StandardOpenOption.READ).use { channel ->
            channel.position(offset)
            if (!readFully(channel, bytes, count)) {
                DecodeResult.Failed("pixel data ends before the $count bytes the header states (truncated, or not fully copied)")
            } else null
        }
    } catch (e: IOException) {
        DecodeResult.Failed("cannot read pixel data: ${e.message}")
    }

    /**
     * Source statistics of the frame from the rows [sampleRows] picks: the median of the finite samples,
     * a low order statistic ([StretchSolver.trimIndex]), the median absolute deviation, and the format's
     * black and white points. Compressed XISF frames take them from a 256x256 preview instead.
     * => LoadResult, keyed off the file signature like loadPreview.
     */
    fun loadStatistics(path: Path): LoadResult {
        val signature = try {
            readSignature(path)
        } catch (e: IOException) {
            return LoadResult.Unreadable("cannot read file: ${e.message}")
        }
        // Unlike the preview and crop paths, every failure here, unsupported layouts included, is
        // reported as Unreadable.
        return when (signature) {
            "SIMPLE  " -> statisticsFits(path)
            "XISF0100" -> statisticsXisf(path)
            else -> LoadResult.Unreadable("neither FITS nor XISF")
        }
    }

    // Row-sampled FITS statistics; samples are scaled by BSCALE/BZERO and non-finite values skipped.
    private fun statisticsFits(path: Path): LoadResult =
        when (val parsed = FitsLayoutReader.readLayout(path)) {
            is ParseResult.Failed -> LoadResult.Unreadable(parsed.reason)
            is ParseResult.Unsupported -> LoadResult.Unreadable(parsed.reason)
            is ParseResult.Ok -> {
                val layout = parsed.layout
                val zero = layout.bzero.toFloat()
                val scale = layout.bscale.toFloat()
                val width = layout.width
                val height = layout.height
                val dataOffset = layout.dataOffsetBytes
                val rowBytes = width * layout.bytesPerPixel
                val lowClip = defaultLowClip(layout)
                val highClip = defaultHighClip(layout)
                // sampleRows picks at most 64 rows, so values holds at most 64 times width
                // samples, whatever the height.
                val bands = sampleRows(height)
                // values has room for every sample of the chosen rows. finite counts the filled
                // prefix, and only that prefix is sorted and read below.
                val values = FloatArray(bands.size * width)
                var finite = 0
                // The row buffer is allocated per call here rather than taken from rowBuffer.
                val row = ByteArray(rowBytes)
                try {
                    Files.newByteChannel(path, StandardOpenOption.READ).use { channel ->
                        for (band in bands) {
                            // Each chosen row is reached by seeking, in the order sampleRows
                            // returns them.
                            channel.position(dataOffset + band.toLong() * rowBytes)
                            if (!readFully(channel, row, rowBytes)) {
                                return LoadResult.Unreadable("pixel data ends before row $band of $height (truncated, or not fully copied)")
                            }
                            for (x in 0 until width) {
                                // Same value model as fitsValue in loadPreviewFits, with the same
                                // finite check below.
                                val value = zero + scale * (
                                    if (layout.bitpix == 16) FitsLayoutReader.readInt16(row, x * 2).toFloat()
                                    else FitsLayoutReader.readFloat32(row, x * 4)
                                )
                                if (abs(value) <= Float.MAX_VALUE) {
                                    values[finite++] = value
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    return LoadResult.Unreadable("cannot read pixel data: ${e.message}")
                }
                // If the chosen rows hold only NaN or infinite values, there are no statistics to
                // report.
                if (finite == 0) {
                    LoadResult.Unreadable("no finite samples")
                } else {
                    values.sort(0, finite)
                    // For an even count, finite / 2 picks the upper middle value: sorted 1, 2, 3,
                    // 10 gives a median of 3.
                    val median = values[finite / 2]
                    // The low statistic must be read now, before the loop below overwrites values
                    // with deviations.
                    val shadowLow = values[StretchSolver.trimIndex(finite)]
                    // values is reused for the absolute deviations from the median. For 1, 2, 3,
                    // 10 with median 3 they are 2, 1, 0, 7; sorted they are 0, 1, 2, 7, so the MAD
                    // is 2.
                    for (i in 0 until finite) values[i] = abs(values[i] - median)
                    values.sort(0, finite)
                    val mad = values[finite / 2]
                    LoadResult.Ok(
                        FrameLevels(
                            median = median, low = shadowLow, mad = mad,
                            blackLevel = lowClip, whiteLevel = highClip,
                        ),
                    )
                }
            }
        }

    // Row-sampled XISF statistics with the same sample model as loadPreviewXisf; compressed frames
    // use the statistics of a 256x256 preview.
    private fun statisticsXisf(path: Path): LoadResult =
        when (val decoded = XisfDecoder.decodeFile(path)) {
            is XisfResult.Failed -> LoadResult.Unreadable(decoded.reason)
            is XisfResult.Unsupported -> LoadResult.Unreadable(decoded.reason)
            is XisfResult.Ok -> {
                val layout = decoded.layout
                // mono only
                if (layout.channels != 1) {
                    return LoadResult.Unreadable("${layout.channels}-channel images are not supported (mono only)")
                }
                // Compressed frames are not read row by row here. The statistics of a 256x256
                // preview on this same instance are used instead, which reruns signature detection
                // and reuses the instance's buffers.
                if (layout.compression != null) {
                    return when (val preview = loadPreview(path, 256, 256)) {
                        is DecodeResult.Unsupported -> LoadResult.Unreadable(preview.reason)
                        is DecodeResult.Failed -> LoadResult.Unreadable(preview.reason)
                        is DecodeResult.Ok -> {
                            val stats = preview.preview
                            // hasFiniteStats and the finite check on sourceLow must both hold;
                            // otherwise the frame is reported as having no finite samples.
                            if (stats.hasFiniteStats() && abs(stats.sourceLow) <= Float.MAX_VALUE) {
                                LoadResult.Ok(
                                    FrameLevels(
                                        median = stats.sourceMedian, low = stats.sourceLow,
                                        mad = stats.sourceMad, blackLevel = stats.blackLevel,
                                        whiteLevel = stats.whiteLevel,
                                    ),
                                )
                            } else {
                                LoadResult.Unreadable("no finite samples")
                            }
                        }
                    }
                }
                // From here the frame is uncompressed. It is read like the FITS path, but with
                // readSample in place of BSCALE and BZERO, and with the XISF black and white
                // points.
                val type = layout.sampleFormat
                val bytesPerSample = type.bytesPerSample
                val lowClip = blackPointOf(layout)
                val highClip = whitePointOf(layout)
                val width = layout.width
                val height = layout.height
                val rowBytes = width * bytesPerSample
                val bands = sampleRows(height)
                val values = FloatArray(bands.size * width)
                var finite = 0
                val row = ByteArray(rowBytes)
                try {
                    Files.newByteChannel(path, StandardOpenOption.READ).use { channel ->
                        for (band in bands) {
                            // attachmentOffset is where the uncompressed pixel rows begin, and
                            // each chosen row is reached from it by seeking.
                            channel.position(layout.attachmentOffset + band.toLong() * rowBytes)
                            if (!readFully(channel, row, rowBytes)) {
                                return LoadResult.Unreadable("pixel data ends before row $band of $height (truncated, or not fully copied)")
                            }
                            for (x in 0 until width) {
                                // x is a sample index within the one-row buffer.
                                val value = readSample(row, x.toLong(), type)
                                if (abs(value) <= Float.MAX_VALUE) {
                                    values[finite++] = value
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    return LoadResult.Unreadable("cannot read pixel data: ${e.message}")
                }
                if (finite == 0) {
                    LoadResult.Unreadable("no finite samples")
                } else {
                    // Same order statistics and buffer reuse as in statisticsFits.
                    values.sort(0, finite)
                    val median = values[finite / 2]
                    val shadowLow = values[StretchSolver.trimIndex(finite)]
                    for (i in 0 until finite) values[i] = abs(values[i] - median)
                    values.sort(0, finite)
                    val mad = values[finite / 2]
                    LoadResult.Ok(
                        FrameLevels(
                            median = median, low = shadowLow, mad = mad,
                            blackLevel = lowClip, whiteLevel = highClip,
                        ),
                    )
                }
            }
        }

    // First eight bytes of the file as ASCII, fewer if the file is shorter.
    private fun readSignature(path: Path): String = Files.newInputStream(path).use { input ->
        val buffer = ByteArray(8)
        // InputStream.read may return fewer bytes than asked for, so the loop keeps reading until
        // it has eight bytes or reaches the end of the stream.
        var filled = 0
        while (filled < buffer.size) {
            val read = input.read(buffer, filled, buffer.size - filled)
            if (read < 0) break
            filled += read
        }
        // A file shorter than eight bytes gives a shorter string, which matches no signature.
        String(buffer, 0, filled, Charsets.US_ASCII)
    }

    /**
     * The static entry points create a fresh instance for each call, so calls made through them
     * share no scratch buffers.
     */
    companion object {
        /** One-shot statistics load on a fresh instance. */
        fun loadStatistics(path: Path): LoadResult = PreviewLoader().loadStatistics(path)

        /** One-shot preview load on a fresh instance. */
        fun loadPreview(path: Path, maxWidth: Int, maxHeight: Int): DecodeResult =
            PreviewLoader().loadPreview(path, maxWidth, maxHeight)

        const val CHUNK_ROWS = 8

        /**
         * Rounds up for positive a and b: ceilDiv(7, 2) is 4, and ceilDiv(8, 2) is also 4.
         */
        fun ceilDiv(a: Int, b: Int): Int = (a + b - 1) / b

        // Least pool factor keeping the source within maxWidth x maxHeight, rounded up to a multiple
        // of 2 when a CFA pattern is present.
        fun poolFactor(sourceWidth: Int, sourceHeight: Int, maxWidth: Int, maxHeight: Int, cfaPattern: String?): Int {
            // A CFA pattern forces an even factor, so each cell spans whole 2x2 periods.
            val cfaSize = if (cfaPattern.isNullOrBlank()) 1 else 2
            // Fitting 5000x3000 into 1000x1000 needs factors of 5 and 3, so 5 is used. The outer
            // max keeps the factor at least 1 when the source already fits.
            val factor = max(ceilDiv(sourceWidth, maxWidth), max(ceilDiv(sourceHeight, maxHeight), 1))
            // With a CFA pattern, 5 rounds up to 6; without one, cfaSize is 1 and the factor is
            // unchanged.
            return ceilDiv(factor, cfaSize) * cfaSize
        }

        /**
         * Shared zero-length arrays let the fields start without allocating; the first real
         * request replaces them.
         */
        private val EMPTY_BYTES = ByteArray(0)
        private val EMPTY_FLOATS = FloatArray(0)
        private val EMPTY_INTS = IntArray(0)

        /**
         * A larger request gets a new zero-filled array and the old contents are not copied; every
         * caller fills the bytes it uses before reading them.
         */
        private fun ensureCapacity(bytes: ByteArray, n: Int): ByteArray =
            if (bytes.size >= n) bytes else ByteArray(n)

        /**
         * Rows read for frame statistics: every row when there are at most 64, otherwise 32 evenly
         * spread pairs of adjacent rows, each pair starting on an even row.
         */
        fun sampleRows(count: Int): List<Int> {
            // Frames of up to 64 rows have every row read, so small frames are measured in full.
            if (count <= 64) return (0 until count).toList()
            return (0 until 32).flatMap { band ->
                val row = (((band + 0.5) * count / 32).toInt() and 1.inv()).coerceAtMost(count - 2)
                // distinct drops rows repeated when neighbouring bands round to the same even row.
                listOf(row, row + 1)
            }.distinct()
        }

        /**
         * A channel read may fill only part of the buffer, so this loops. It returns false if end
         * of file comes before count bytes. count must not exceed bytes.size, as ByteBuffer.wrap
         * requires.
         */
        private fun readFully(channel: SeekableByteChannel, bytes: ByteArray, count: Int): Boolean {
            val buffer = ByteBuffer.wrap(bytes, 0, count)
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) return false
            }
            return true
        }

        /**
         * Little-endian: byte i is the least significant and byte i + 3 the most.
         */
        private fun readInt32LE(bytes: ByteArray, i: Int): Int =
            ((bytes[i].toInt() and 0xFF)) or
                ((bytes[i + 1].toInt() and 0xFF) shl 8) or
                ((bytes[i + 2].toInt() and 0xFF) shl 16) or
                ((bytes[i + 3].toInt() and 0xFF) shl 24)

        // Float images use their declared bounds, integer images the full range of their sample type.
        private fun blackPointOf(layout: XisfImageLayout): Float =
            if (layout.sampleFormat == SampleType.FLOAT32) layout.boundsLow.toFloat() else 0f

        /**
         * Integer formats map to the largest value of their unsigned type, e.g. 65535 for UINT16;
         * FLOAT32 uses the declared upper bound.
         */
        private fun whitePointOf(layout: XisfImageLayout): Float = when (layout.sampleFormat) {
            SampleType.FLOAT32 -> layout.boundsHigh.toFloat()
            SampleType.UINT8 -> 255f
            SampleType.UINT16 -> 65535f
            SampleType.UINT32 -> 4294967295f
        }
    }
}
