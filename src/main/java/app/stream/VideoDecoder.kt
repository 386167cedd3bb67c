/*
 * Decodes a media stream on its own handler thread, where encoded video and audio frames wait in
 * two queues. feedInput moves up to four queued frames at a time into a codec's input buffers.
 * drainOutput pulls decoded PCM out into an AudioTrack and keeps any part the track would not take
 * for the next pass. startOpusDecoder configures the audio decoder and reports failure to the
 * listener. reset stops codecs and track and clears the queues and request state, so a new session
 * starts empty.
 */
package app.stream

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

class VideoDecoder(
    owner: MainActions, listener: MainActions
) {
    /**
     * The thread starts at construction, and decodeHandler posts work onto its looper.
     */
    @JvmField val decodeThread = HandlerThread("MonkViewer-decode").apply { start() }
    @JvmField val decodeHandler = Handler(decodeThread.looper)
    @JvmField val closed = AtomicBoolean(false)
    @JvmField val frameQueue = FrameQueue(owner)
    @JvmField val videoFrames = ArrayDeque<EncodedFrame>()
    @JvmField val audioFrames = ArrayDeque<EncodedFrame>()
    @JvmField var videoCodec: MediaCodec? = null
    @JvmField var opusDecoder: MediaCodec? = null
    var audioTrack: AudioTrack? = null
    @JvmField var running = false
    @JvmField val flushRequested = AtomicBoolean(false)
    @JvmField val listener: MainActions = listener
    /**
     * reset removes this task from the handler before the codecs are released.
     */
    @JvmField val drainTask = PollTask(1, this)
    @JvmField val pendingVideo = AtomicInteger(0)
    @JvmField val pendingAudio = AtomicInteger(0)
    /**
     * Holds PCM that a non-blocking write could not fully take; drainOutput writes it before
     * dequeuing anything new.
     */
    var pendingBuffer: ByteBuffer? = null


    companion object{

        /**
         * Monotonic milliseconds from nanoTime, unaffected by wall clock changes; for example,
         * 5_250_000_000 ns gives 5250.
         */
        @JvmStatic
        fun nowMillis(): Long =
            System.nanoTime() / 1_000_000L


        @JvmStatic
        fun feedInput(
            decoder: VideoDecoder,
            codec: MediaCodec,
            frameQueue:ArrayDeque<EncodedFrame> )
        {
            // At most 4 frames are fed per call, so one pass stays bounded even when the queue is
            // long.
            var fed = 0
            while (fed < 4 && frameQueue.isNotEmpty()) {
                // A timeout of 0 makes this non-blocking, so with no free input buffer the loop
                // stops and the remaining frames stay queued.
                val index = codec.dequeueInputBuffer(0)
                if (index < 0) break
                // A frame is removed only after an input buffer is secured, so a full codec drops
                // no frame.
                val frame = frameQueue.removeFirst()
                val buffer = (codec.getInputBuffer(index) ?: throw IllegalStateException("Missing decoder input"))
                val data = frame.data
                // An oversize frame throws rather than being truncated, and by then it has already
                // left the queue.
                if (data.size > buffer.capacity()) throw IllegalStateException("Compressed frame exceeds decoder buffer")
                buffer.clear(); buffer.put(data)
                // The key-frame flag is passed on so the decoder can tell sync points from other
                // frames.
                codec.queueInputBuffer(index,0,data.size, frame.timeUs,
                    if (frame.keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                ); fed++ } }

        @JvmStatic
        fun drainOutput(decoder: VideoDecoder, codec: MediaCodec) {
            // Leftover PCM is written first to keep samples in order; if the track still cannot
            // take all of it, the call returns without dequeuing more output.
            val leftover = decoder.pendingBuffer
            if (leftover != null) { decoder.audioTrack?.write(leftover, leftover.remaining(),
                    AudioTrack.WRITE_NON_BLOCKING
                ); if (leftover.hasRemaining()) return; decoder.pendingBuffer = null
            }
            val info = MediaCodec.BufferInfo()
            // At most 4 output buffers are handled per call, each dequeued without waiting.
            for (round in 0 until 4) { val index = codec.dequeueOutputBuffer(info, 0)
                // When the output format changes, the track is rebuilt with the new rate and
                // channel count.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { val format = codec.outputFormat
                    val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    decoder.audioTrack?.release()
                    // The buffer is the larger of the platform minimum and sampleRate * channels /
                    // 10 bytes; at 48000 Hz stereo that is 9600 bytes, 50 ms of 16-bit PCM. Any
                    // channel count other than 1 is mapped to stereo, and the new track starts
                    // playing at once.
                    decoder.audioTrack = AudioTrack.Builder().setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()
                    ).setAudioFormat(
                        AudioFormat.Builder().setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(
                                if (channels == 1)
                                    AudioFormat.CHANNEL_OUT_MONO
                                else
                                    AudioFormat.CHANNEL_OUT_STEREO
                            ).build()
                    ).setBufferSizeInBytes(max(
                            AudioTrack.getMinBufferSize(
                                sampleRate,
                                if (channels == 1)
                                    AudioFormat.CHANNEL_OUT_MONO
                                else
                                    AudioFormat.CHANNEL_OUT_STEREO,
                                AudioFormat.ENCODING_PCM_16BIT
                            ), sampleRate * channels / 10))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build().apply { play() } }
                else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
                else if (index >= 0) {
                    val buffer = codec.getOutputBuffer(index)
                    // Empty output, or output that arrives before a format change has built a
                    // track, is released without playing.
                    if (buffer == null || info.size <= 0 || decoder.audioTrack == null)
                    { codec.releaseOutputBuffer(index,false) }
                    else {
                        buffer.position(info.offset); buffer.limit(info.offset + info.size)
                        // The PCM is copied into a direct buffer so the codec buffer can be
                        // released before the write, which may only partly succeed.
                        val pcm = ByteBuffer.allocateDirect(info.size).put(buffer)
                        pcm.flip(); codec.releaseOutputBuffer(index, false)
                        decoder.audioTrack?.write(pcm, pcm.remaining(),
                            AudioTrack.WRITE_NON_BLOCKING
                        )
                        // After a partial write, the rest waits in pendingBuffer and this pass
                        // stops.
                        if (pcm.hasRemaining()) { decoder.pendingBuffer = pcm; return }
                    } } } } }


    /**
     * Marks the decoder stopped and cancels the drain poll before tearing down the codecs. Each
     * stop and release has its own try, so a failing codec does not keep the other from being
     * released. Afterwards both queues and leftover PCM are cleared, and frameQueue returns to
     * waiting with no request outstanding.
     */
    fun reset() {
        running = false
        decodeHandler.removeCallbacks(drainTask)
        listOf(videoCodec, opusDecoder).forEach {
            try { it?.stop() } catch (ignored: Throwable) {}
            try {it?.release()} catch (ignored: Throwable) {} }
        videoCodec = null
        opusDecoder = null
        audioTrack?.let {
            try { it.stop() } catch (ignored: Throwable) {}
            it.release() }
        audioTrack = null
        videoFrames.clear()
        audioFrames.clear()
        pendingBuffer = null
        frameQueue.waiting = true
        frameQueue.requested = false
        frameQueue.nextRequestMillis = null
        flushRequested.set(false)
    }

    fun startOpusDecoder() {
        try {
            // Requests Opus at 48000 Hz with 2 channels.
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000,2 )
            // Builds the 19-byte OpusHead in little-endian order: 8-byte magic, version 1, 2
            // channels, pre-skip 0, input rate 48000, gain 0 and mapping family 0, which is
            // 8+1+1+2+4+2+1 bytes.
            val opusHead = ByteBuffer.allocate(19)
                .order(ByteOrder.LITTLE_ENDIAN)
            opusHead.put("OpusHead"
                .toByteArray(Charsets.UTF_8))
                .put(1).put(2).putShort(0).putInt(48_000)
                .putShort(0).put(0)
            format.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead.array()))
            // csd-1 and csd-2 hold codec delay and seek pre-roll as 8-byte native-order nanosecond
            // values, here 0 and 80 ms, and flip readies each buffer for reading.
            format.setByteBuffer("csd-1", ByteBuffer.allocate(8)
                .order(ByteOrder.nativeOrder()).putLong(0).apply { flip() })
            format.setByteBuffer("csd-2", ByteBuffer.allocate(8)
                .order(ByteOrder.nativeOrder()).putLong(80_000_000L).apply { flip() })
            val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            // A codec that fails to configure or start is released, any release error is attached
            // as suppressed, and the original error is rethrown.
            try { codec.configure(format, null, null, 0); codec.start()
                opusDecoder = codec
            } catch (error: Throwable) { try { codec.release() } catch (closeError: Throwable)
                { error.addSuppressed(closeError) } ;throw error } }
        catch (ignored: Exception)
        { opusDecoder?.release(); opusDecoder = null
            // Any Exception, including the rethrown one, leaves opusDecoder null and is reported
            // to the listener as a message string; Errors that are not Exceptions propagate.
            listener.onResult("Video connected; Opus audio decoder unavailable") } } }
