// Stand-in for the device's media decoders, used by the app's start command and tests. Robolectric's
// MediaCodecList starts empty, so ExoPlayer would find no decoder for the stand-in server's media
// (H.264 video, AAC audio). install() registers one decoder for each with Robolectric's
// ShadowMediaCodecList and ShadowMediaCodec: each takes the compressed samples and gives out what
// the renderer needs next, a frame for the surface or a block of silent 16-bit PCM.
package com.talsaro.iptvapp.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object StubCodecs {
    /** Samples per AAC frame, times two bytes, for up to two channels. */
    private const val PCM_FRAME_BYTES = 1024 * 2 * 2

    fun install() {
        val avcProfiles = listOf(
            CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh
        ).map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel51 } }
        add("stub.h264.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), avcProfiles) { input, output ->
            // The picture goes to the surface; one byte marks a frame to render.
            if (input.hasRemaining()) output.put(0)
        }
        add("stub.aac.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), emptyList()) { input, output ->
            if (input.hasRemaining()) output.put(ByteArray(PCM_FRAME_BYTES / 2 * channels))
        }
    }

    /** The channel count of the stream being decoded (1 for the stand-in's media). */
    private var channels = 1

    private fun add(name: String, format: MediaFormat, profiles: List<CodecProfileLevel>, decode: (ByteBuffer, ByteBuffer) -> Unit) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .setProfileLevels(profiles.toTypedArray())
            .apply {
                if (format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/")) {
                    setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                }
            }
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, PCM_FRAME_BYTES, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) = decode(input, output)

            override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            }
        }))
    }
}
