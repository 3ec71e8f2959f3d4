/*
 * shortenVideo reads every track's duration with MediaExtractor. Only when the longest one is over
 * the limit does it copy each track's samples, without re-encoding, through MediaMuxer into an
 * MPEG-4 file beside the source. Copying follows the extractor's interleaved sample order until a
 * sample starts after the limit. Both the extractor and the muxer are released in finally on every
 * path.
 */
package com.cyvotor.eventphotos.helpers

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.cyvotor.eventphotos.Constants
import java.io.File
import java.nio.ByteBuffer

/**
 * Clips a recorded or picked video to the maximum duration a stream takes.
 */
object VideoProcessorHelper {

    /**
     * Returns the path of a copy holding only the first kDefaultMaximumVideoDurationSeconds of the
     * video, or the original path when the video is not longer than that; null when the file can't
     * be read or written.
     */
    fun shortenVideo(path: String?): String? {
        if (path == null || !File(path).exists()) return null
        // Converts seconds to microseconds, the unit of MediaFormat durations and sample times;
        // for example, 30 s becomes 30,000,000.
        val maxDurationUs = Constants.kDefaultMaximumVideoDurationSeconds * 1_000_000L
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(path)
            // The longest track decides, so audio that runs past the limit makes the video count
            // as too long.
            var durationUs = 0L
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = maxOf(durationUs, format.getLong(MediaFormat.KEY_DURATION))
                }
            }
            // A duration exactly at the limit is short enough, and a file whose tracks carry no
            // duration key reads as 0 and is returned unchanged.
            if (durationUs <= maxDurationUs) return path

            val source = File(path)
            val clipped = File(source.parentFile, "clipped_" + source.name)
            muxer = MediaMuxer(clipped.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val tracks = IntArray(extractor.trackCount)
            // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE any track declares, so a
            // sample of any declared size fits.
            var bufferSize = 1024 * 1024
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                extractor.selectTrack(i)
                // tracks maps each extractor track index to its muxer track index, which is looked
                // up for every sample when it is written.
                tracks[i] = muxer.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
            }
            muxer.start()
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            while (true) {
                info.size = extractor.readSampleData(buffer, 0)
                // A negative size marks the end of the data, and the first sample past the limit
                // in any track stops copying for all tracks.
                if (info.size < 0 || extractor.sampleTime > maxDurationUs) break
                info.offset = 0
                info.presentationTimeUs = extractor.sampleTime
                info.flags = extractor.sampleFlags
                muxer.writeSampleData(tracks[extractor.sampleTrackIndex], buffer, info)
                extractor.advance()
            }
            muxer.stop()
            return clipped.path
        } catch (e: Exception) {
            // Any exception while reading, muxing or stopping results in null.
            return null
        } finally {
            muxer?.release()
            extractor.release()
        }
    }
}
