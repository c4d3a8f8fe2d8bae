/*
 * Builds an MP4 by decoding the first video track of a source file, drawing each kept frame with a
 * still-image texture onto the H.264 encoder's input surface through EGL, and muxing the encoded
 * output. All the work happens in run() on the calling thread, in this order: decode the image
 * bytes, open the extractor, configure the encoder and muxer, upload the bitmap, route decoder
 * output into a SurfaceTexture, then loop through feeding the decoder, drawing, and draining the
 * encoder until end of stream. Success or failure is reported through a ResultReporter built from
 * ctx and the listener. Every codec, muxer, EGL and surface object still held is released in the
 * finally block, whatever path is taken.
 */
package app.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

import report.ProgressListener;
import report.ResultReporter;

/**
 * 拼图视频合成器：把一张静态图层和一段源视频按布局 transform 画到一起，编码成 H.264 视频写入输出文件。
 */
public final class CollageComposer implements Runnable {
    /**
     * Caps the output frame rate and is also used when the source format gives no frame rate; a 60
     * fps source is encoded at 30 and a 24 fps source at 24.
     */
    static final int FRAME_RATE = 30;
    static final String MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;

    public final ComposeContext ctx;
    public final byte[] imageBytes;
    public final String videoPath;
    public final String outputPath;
    /**
     * Passed unchanged to drawFrame for every rendered frame.
     */
    public final float[] transform;
    public final float alpha;
    public final int width;
    public final int height;
    /**
     * Zero or negative means no explicit limit, so the source track's duration is used instead.
     */
    public final long maxDurationMs;
    public final ProgressListener reporter;

    public CollageComposer(ComposeContext ctx, byte[] imageBytes, String videoPath, String outputPath,
                           float[] transform, float alpha, int width, int height,
                           long maxDurationMs, ProgressListener reporter) {
        this.ctx = ctx;
        this.imageBytes = imageBytes;
        this.videoPath = videoPath;
        this.outputPath = outputPath;
        this.transform = transform;
        this.alpha = alpha;
        this.width = width;
        this.height = height;
        this.maxDurationMs = maxDurationMs;
        this.reporter = reporter;
    }

    @Override
    public void run() {
        ResultReporter out = new ResultReporter(28, ctx, reporter);
        EglHelper egl = null;
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        SurfaceTexture videoSurfaceTexture = null;
        Surface decoderOutputSurface = null;
        Surface encoderSurface = null;

        // The muxer can only start once the encoder reports its output format, so samples are
        // written only after this turns true.
        boolean muxerStarted = false;
        int videoTrack = -1;

        try {
            // A null bitmap means the bytes could not be decoded; this fails before any codec or
            // file is created.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) {
                out.fail("静态层解不开");
                return;
            }

            // 找源文件里的第一条视频轨
            extractor = new MediaExtractor();
            extractor.setDataSource(videoPath);
            int srcTrack = -1;
            MediaFormat srcFormat = null;
            // Takes the first track whose MIME starts with "video/"; other tracks, such as audio,
            // are never selected, so the output carries video only.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    srcTrack = i;
                    srcFormat = f;
                    break;
                }
            }
            if (srcTrack < 0 || srcFormat == null) {
                out.fail("源文件里没有视频轨");
                return;
            }
            extractor.selectTrack(srcTrack);

            long durationUs = srcFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? srcFormat.getLong(MediaFormat.KEY_DURATION) : 0L;
            // Example: maxDurationMs 5000 gives 5,000,000 µs, and a 3,000,000 µs source lowers it
            // to 3,000,000. If both are zero, limitUs stays 0, which the feed step treats as no
            // limit.
            long limitUs = maxDurationMs > 0 ? (maxDurationMs * 1000L) : durationUs;
            if (durationUs > 0) {
                limitUs = Math.min(limitUs, durationUs);
            }

            // 画面帧率封顶 30fps；超出此帧率的帧在下面按时间戳跳过
            int frameRate = FRAME_RATE;
            if (srcFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                int srcFps = srcFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                if (srcFps > 0) frameRate = Math.min(srcFps, FRAME_RATE);
            }

            int outW = width;
            int outH = height;

            // 码率按输出画面尺寸估算，至少 4Mbps
            int bitrate = Math.max(4_000_000, outW * outH * 6);

            MediaFormat outFormat = MediaFormat.createVideoFormat(MIME_AVC, outW, outH);
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // Requests a key frame about once per second of output.
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME_AVC);
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure and before start; frames reach the
            // encoder only by drawing into it.
            encoderSurface = encoder.createInputSurface();
            encoder.start();

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // EglHelper renders into the encoder surface, so each eglSwapBuffers submits one frame
            // to the encoder.
            egl = new EglHelper(encoderSurface);
            // 把 Bitmap 一次性上传成纹理
            EGLSurface eglSurface = egl.eglSurface;
            EGLDisplay eglDisplay = egl.eglDisplay;
            EGLContext eglContext = egl.eglContext;
            // The context must be current on this thread before the texture upload and every later
            // GL call.
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, egl.textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // Once texImage2D has copied the pixels into GL, the bitmap is no longer needed.
            bitmap.recycle();

            // 解码器直接把画面渲染到一个 OES 外部纹理（SurfaceTexture），用作视频层的采样源
            videoSurfaceTexture = new SurfaceTexture(egl.surfaceTextureId);
            decoderOutputSurface = new Surface(videoSurfaceTexture);
            decoder = MediaCodec.createDecoderByType(srcFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(srcFormat, decoderOutputSurface, null, 0);
            decoder.start();

            final float[] texMatrix = new float[16];
            final float[] corners = new float[8];

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean decoderEos = false;
            boolean encoderEos = false;
            long lastPtsUs = 0;

            // 按固定帧间隔推进的目标时间戳，用来跳过过密的帧
            long frameIntervalUs = 1_000_000L / frameRate;
            long nextFramePtsUs = 0L;

            // Each pass feeds at most one input sample and takes at most one decoded buffer; the
            // loop ends only through the draining branch or an exception.
            while (true) {
                if (encoderEos) {
                    // 通知编码器收尾，再把它吐出来的剩余帧写完就结束（最多等 4 秒）
                    encoder.signalEndOfInputStream();
                    long drainDeadline = System.currentTimeMillis() + 4_000L;
                    while (true) {
                        int encIndex = encoder.dequeueOutputBuffer(bufferInfo, 10_000);
                        if (encIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // Keeps polling in 10 ms steps until 4 seconds have passed, then stops
                            // even without an end-of-stream buffer.
                            if (System.currentTimeMillis() <= drainDeadline) {
                                continue;
                            }
                            break;
                        }
                        if (encIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The format may first arrive here if no frame was drained before end
                            // of stream.
                            if (!muxerStarted) {
                                videoTrack = muxer.addTrack(encoder.getOutputFormat());
                                muxer.start();
                                muxerStarted = true;
                            }
                            continue;
                        }
                        if (encIndex < 0) {
                            continue;
                        }
                        ByteBuffer encData = encoder.getOutputBuffer(encIndex);
                        // Codec-config buffers are skipped because the muxer takes that data from
                        // the track format given to addTrack.
                        if (encData != null && bufferInfo.size > 0
                                && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                                && muxerStarted) {
                            encData.position(bufferInfo.offset);
                            encData.limit(bufferInfo.offset + bufferInfo.size);
                            muxer.writeSampleData(videoTrack, encData, bufferInfo);
                            lastPtsUs = bufferInfo.presentationTimeUs;
                        }
                        encoder.releaseOutputBuffer(encIndex, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }

                    // muxer 先 stop 再 release；没拿到任何帧也要上报结果
                    if (muxerStarted) {
                        muxer.stop();
                        muxer.release();
                        // Cleared so the finally block does not release the muxer a second time.
                        muxer = null;
                    }

                    if (!muxerStarted) {
                        out.fail("没有编出任何一帧");
                        return;
                    }
                    // The last written timestamp becomes the reported duration in ms; 9,966,666 µs
                    // is reported as 9966.
                    out.succeed(outW, outH, lastPtsUs / 1000L, outputPath);
                    return;
                }

                // 1) 喂解码器
                if (!decoderEos) {
                    int inIndex = decoder.dequeueInputBuffer(10_000);
                    if (inIndex >= 0) {
                        ByteBuffer inputBuf = decoder.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(inputBuf, 0);
                        long pts = extractor.getSampleTime();
                        // A negative size means the extractor is exhausted. A sample past limitUs
                        // ends input, so later frames are never decoded, while a sample exactly at
                        // the limit is still queued.
                        if (size < 0 || (limitUs > 0 && pts > limitUs)) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decoderEos = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, pts, 0);
                            extractor.advance();
                        }
                    }
                }

                // 2) 取一帧视频，渲染进 GLES，编码一帧输出
                int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 10_000);
                if (outIndex >= 0) {
                    // Read now because bufferInfo is reused and overwritten by the encoder drain
                    // below.
                    boolean isEos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // 比目标时间戳早半帧以上的帧不渲染
                    boolean renderFrame = bufferInfo.presentationTimeUs >= nextFramePtsUs - frameIntervalUs / 2;
                    // Every decoded buffer is released with render=true, including frames that
                    // are not drawn, so that updateTexImage below latches this frame.
                    decoder.releaseOutputBuffer(outIndex, true);
                    if (renderFrame) {
                        // Latches the decoder's latest frame into the OES texture; this needs the
                        // EGL context made current above.
                        videoSurfaceTexture.updateTexImage();
                        videoSurfaceTexture.getTransformMatrix(texMatrix);

                        // 单位矩形的四个角套上 SurfaceTexture 的变换矩阵，得到纹理坐标
                        corners[0] = 0; corners[1] = 0;
                        corners[2] = 1; corners[3] = 0;
                        corners[4] = 0; corners[5] = 1;
                        corners[6] = 1; corners[7] = 1;
                        for (int i = 0; i < 4; i++) {
                            float x = corners[i * 2];
                            float y = corners[i * 2 + 1];
                            // Uses only the x, y and translation terms of the column-major 4x4
                            // matrix. An identity matrix leaves the corners unchanged, and a
                            // vertical flip (m5 = -1, m13 = 1) maps v 0 to 1.
                            float u = texMatrix[0] * x + texMatrix[4] * y + texMatrix[12];
                            float v = texMatrix[1] * x + texMatrix[5] * y + texMatrix[13];
                            corners[i * 2] = u;
                            corners[i * 2 + 1] = v;
                        }

                        egl.drawFrame(transform, corners, alpha);
                        // Converts the decoder's µs timestamp to ns, so encoded frames keep the
                        // source timing, gaps from skipped frames included; 33,333 µs becomes
                        // 33,333,000 ns.
                        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, bufferInfo.presentationTimeUs * 1000L);
                        EGL14.eglSwapBuffers(eglDisplay, eglSurface);

                        // 等编码器吐出这一帧并写进 muxer（最多等 2 秒）
                        long frameDeadline = System.currentTimeMillis() + 2_000L;
                        while (true) {
                            int encIndex = encoder.dequeueOutputBuffer(bufferInfo, 10_000);
                            if (encIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                if (System.currentTimeMillis() <= frameDeadline) {
                                    continue;
                                }
                            } else {
                                if (encIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    // Unlike the final drain, this starts the muxer without
                                    // checking muxerStarted, so it relies on the format change
                                    // arriving once.
                                    videoTrack = muxer.addTrack(encoder.getOutputFormat());
                                    muxer.start();
                                    muxerStarted = true;
                                    continue;
                                }
                                if (encIndex < 0) {
                                    continue;
                                }
                                ByteBuffer encData = encoder.getOutputBuffer(encIndex);
                                if (encData != null && bufferInfo.size > 0
                                        && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                    encData.position(bufferInfo.offset);
                                    encData.limit(bufferInfo.offset + bufferInfo.size);
                                    // Data drained before the muxer starts is dropped, but
                                    // lastPtsUs is still updated.
                                    if (muxerStarted) {
                                        muxer.writeSampleData(videoTrack, encData, bufferInfo);
                                    }
                                    lastPtsUs = bufferInfo.presentationTimeUs;
                                }
                                encoder.releaseOutputBuffer(encIndex, false);
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    encoderEos = true;
                                } else if (bufferInfo.size <= 0) {
                                    continue;
                                }
                            }
                            // Reached after one non-empty sample, end of stream, or the 2-second
                            // timeout, so the target timestamp moves forward once per drawn frame
                            // in each of these cases.
                            nextFramePtsUs += frameIntervalUs;
                            break;
                        }
                    }
                    // Decoder end of stream switches the next pass into the draining branch.
                    if (isEos) {
                        encoderEos = true;
                    }
                }
            }

        } catch (Throwable e) {
            Log.e("CollageComposer", "拼图视频合成失败", e);
            // Any throwable becomes a failure message of the class name and message, and the
            // message part may read "null".
            out.fail(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // The codecs are released before the surfaces they render into or read from are
            // released below.
            GlUtil.releaseCodec(decoder);
            GlUtil.releaseCodec(encoder);
            safeClose(extractor);
            // Still non-null only if the success path never stopped it; errors from release are
            // swallowed so the remaining cleanup still runs.
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Throwable ignored) {
                }
            }
            if (egl != null) {
                egl.release();
            }
            if (decoderOutputSurface != null) {
                decoderOutputSurface.release();
            }
            if (videoSurfaceTexture != null) {
                videoSurfaceTexture.release();
            }
            if (encoderSurface != null) {
                encoderSurface.release();
            }
        }
    }

    /**
     * Skips null and swallows release errors so a failing extractor cannot interrupt the rest of
     * the finally block.
     */
    private static void safeClose(MediaExtractor extractor) {
        if (extractor == null) {
            return;
        }
        try {
            extractor.release();
        } catch (Throwable ignored) {
        }
    }
}
