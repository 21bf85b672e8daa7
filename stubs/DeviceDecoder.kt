/*
 * Stand-in for a TV's H.264 video decoder, for running the app under Robolectric, which has none.
 * It registers a decoder with Robolectric's MediaCodec shadows that hands each sample through
 * undecoded. With it ExoPlayer enables its video renderer, so a stream plays, runs dry, buffers and
 * fails as it would on a TV; without it a live stream with no renderer "plays" on and on.
 */
package stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object DeviceDecoder {
    private const val NAME = "stub.avc.decoder"

    /** Robolectric forgets its codecs after each test: install again in each. */
    fun install() {
        // ExoPlayer keeps what it found before, for the whole process.
        MediaCodecUtil.clearDecoderInfoCache()
        val profiles = listOf(
            CodecProfileLevel.AVCProfileConstrainedBaseline,
            CodecProfileLevel.AVCProfileBaseline,
            CodecProfileLevel.AVCProfileMain,
            CodecProfileLevel.AVCProfileHigh,
        ).map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel52 } }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setIsEncoder(false)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
                        .setIsEncoder(false)
                        .setProfileLevels(profiles.toTypedArray())
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .build(),
                )
                .build(),
        )
        // A real H.264 decoder writes a decoded picture for each sample. This one copies the
        // compressed sample into the output buffer unchanged, so each output is exactly as long as
        // its input and never holds a picture.
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) })
    }

    private const val BUFFER_SIZE = 100_000
}
