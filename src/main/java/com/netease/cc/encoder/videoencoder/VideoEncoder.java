/*
 * Wraps an Android MediaCodec H.264 or HEVC encoder whose input is a surface drawn through EGL,
 * and hands its output to RecordLib. start builds and starts the codec, wraps its input surface in
 * an NEglCore and records the start time. Each encodeFrame then stamps and swaps the rendered
 * frame. The codec returns encoded buffers on its callback thread to onOutputBufferAvailable,
 * which matches each one to a queued timestamp. pendingTimestamps is the state shared between
 * those two threads. stop releases everything and resets the output state so start can be called
 * again, and the static CheckSupportedRes probes and caches encodable sizes.
 */
package com.netease.cc.encoder.videoencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import com.netease.cc.RecordConfig;
import com.netease.cc.neglcore.NEglCore;
import com.netease.cc.recordlib.RecordLib;

import log.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VideoEncoder extends MediaCodec.Callback {

    private final static String logTag = "VEnc";

    private MediaCodec codec = null;
    private NEglCore eglCore = null;
    private Surface inputSurface = null;

    private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 1 selects HEVC; the constructor turns any other value into 0 with AVC.
     */
    private int codecType = 0;

    /**
     * Makes the first output buffer after a start go to initVideoSpsPps even if it lacks the
     * codec-config flag.
     */
    private boolean awaitingSpsPps = true;
    private boolean awaitingKeyFrame = false;
    private long startTimeNanos;
    /**
     * Microsecond timestamps of swapped frames in submission order, added by encodeFrame and
     * consumed by onOutputBufferAvailable while holding the list's lock.
     */
    private List<Long> pendingTimestamps = new ArrayList<>();
    /**
     * Last timestamp passed to RecordLib, used to keep the passed timestamps moving forward.
     */
    private long lastPtsUs = 0;

    /**
     * Cleared only after setParameters succeeds, so a failed request is retried on the next
     * encodeFrame.
     */
    private boolean keyFrameRequested = false;
    private RecordConfig config;
    /**
     * Keyed as width_height_mime, for example "1280_720_video/avc"; the array stored here is the
     * same array returned to callers.
     */
    private static HashMap<String, int[]> sizeCache = new HashMap<>();

    public VideoEncoder(RecordConfig config, int type) {
        this.config = config;
        codecType = type;

        if (type == 1) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
        } else {
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            codecType = 0;
        }

        Logger.info(logTag, "VideoEncoder created with type: " + codecType + ", codec: " + mimeType);
    }

    /**
     * Returns a size the encoder should accept, or null when no encoder of that type reports
     * capabilities; below Lollipop the input is returned unchanged. A test start at the exact size
     * is tried first, then the first matching encoder's ranges decide.
     */
    public static int[] CheckSupportedRes(int width, int height, int encoderType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new int[]{width, height};
        }

        String mimeType;
        if (encoderType == 1) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
        } else {
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        }
        String key = String.format(Locale.US, "%d_%d_%s", width, height, mimeType);
        if (sizeCache.containsKey(key)) {
            return sizeCache.get(key);
        }

        int[] ret = null;

        if (checkEncoder(width, height, mimeType)) {
            ret = new int[]{width, height};
            // Odd sizes drop by one, so 1081 becomes 1080.
            ret[0] = width % 2 == 0 ? width : width - 1;
            ret[1] = height % 2 == 0 ? height : height - 1;
            sizeCache.put(key, ret);
            return ret;
        }

        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecs = list.getCodecInfos();
        for (MediaCodecInfo info : codecs) {
            Set<String> types = new HashSet<>(Arrays.asList(info.getSupportedTypes()));

            // Only encoders that list this MIME type are read; the loop stops at the first one
            // whose capabilities can be read.
            if (info.isEncoder() && types.contains(mimeType)) {
                try {
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mimeType);
                    MediaCodecInfo.VideoCapabilities vcaps = caps.getVideoCapabilities();

                    Range<Integer> widthR = vcaps.getSupportedWidths();
                    Range<Integer> heightR = vcaps.getSupportedHeights();
                    Logger.info(logTag, String.format(  Locale.US,
                            "CheckSupportedRes:%s MIMEType:%s Width:%s, Height:%s",
                            info.getName(), mimeType, widthR.toString(), heightR.toString()));

                    boolean widthOK = widthR.contains(width);
                    boolean heightOK = heightR.contains(height);
                    // A size inside the reported ranges is kept even though the test start failed.
                    if (widthOK && heightOK) {
                        ret = new int[]{width, height};
                        break;
                    }

                    // A size below the lower limits, with neither side above the upper limits,
                    // goes through unchanged.
                    int upperWidth = widthR.getUpper();
                    int upperHeight = heightR.getUpper();

                    // Scale down to the encoder's upper limits while keeping the aspect ratio
                    if (width > upperWidth || height > upperHeight) {
                        // For 3840x2160 with upper limits 1920x1088, fs is about 1.778, so width
                        // becomes 1920 and height becomes round(1920 / 1.778) = 1080, which fits.
                        // For a portrait 1080x2400 with an upper height of 1920, width becomes
                        // round(1920 * 0.45) = 864.
                        float fs = (float) width / height;
                        if (width > height) {
                            width = upperWidth;
                            height = Math.round((float) width / fs);
                            if (height > upperHeight) {
                                height = upperHeight;
                                width = Math.round((float) height * fs);
                            }
                        } else {
                            height = upperHeight;
                            width = Math.round((float) height * fs);
                            if (width > upperWidth) {
                                width = upperWidth;
                                height = Math.round((float) width / fs);
                            }
                        }
                    }

                    Logger.info(logTag, String.format(  Locale.US,
                            "CheckSupportedRes:%s MIMEType:%s Adjusted Width:%d, Adjusted Height:%d",
                            info.getName(), mimeType, width, height));

                    ret = new int[]{width, height};
                    break;
                } catch (Exception e) {
                    // A failure reading this encoder's capabilities leaves ret null, and the scan
                    // moves on to the next encoder.
                    e.printStackTrace();
                }
            }
        }

        if (ret != null) {
            // Rounded to even here as on the fast path, so 1079 becomes 1078.
            ret[0] = ret[0] % 2 == 0 ? ret[0] : ret[0] - 1;
            ret[1] = ret[1] % 2 == 0 ? ret[1] : ret[1] - 1;
            sizeCache.put(key, ret);
        } else {
            Logger.warn(logTag, "[CheckSupportedRes] Returning NULL for encoderType=" + encoderType + ", mimeType=" + mimeType);
        }

        return ret;
    }

    /**
     * If stop throws IllegalStateException, the codec is still released. Any other Throwable ends
     * the cleanup early but is only logged, so stop never throws.
     */
    private void cleanup() {
        try {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException ie) {
                    Logger.error(logTag, "catch IllegalStateException when stop encoder.");
                    ie.printStackTrace();
                }
                codec.release();
                codec = null;
            }

            // This resets so that the first output after a restart is again treated as SPS/PPS.
            // lastPtsUs is reset as well.
            awaitingSpsPps = true;
            lastPtsUs = 0;
            synchronized (pendingTimestamps) {
                pendingTimestamps.clear();
            }

            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }

            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }

            Logger.info(logTag, "Video Encoder Cleaned up");

        } catch (Throwable e) {
            Logger.error(logTag, "Video Encoder Cleanup Exception:" + e.toString());
        }
    }

    /**
     * Returns 0 on success and -1 if any step throws. configureCodec builds a codec only when none
     * exists, so stop must run before a fresh start.
     */
    public int start(int width, int height, int frameRate, int bitRate, float fKeyFrameInterval, long sharedContext) {
        try {
            configureCodec(width, height, frameRate, bitRate, fKeyFrameInterval);

            long shared = sharedContext;

            // A zero sharedContext falls back to the native handle of the configured EGL context,
            // if there is one.
            if (shared == 0 && config.getEglContext() != null) {
                shared = config.getEglContext().getNativeHandle();
            }

            eglCore = new NEglCore(inputSurface, shared, 1);
            // An EGL context is current per thread, so this binds it to the thread calling start.
            makeEglCurrent();

            // Taken after setup, so the first frame's timestamp is close to zero.
            startTimeNanos = SystemClock.elapsedRealtimeNanos();

            Logger.info(logTag, "VideoEncoder start. shared context " + shared);
        } catch (Exception e) {
            Logger.error(logTag, "VideoEncoder start exception: " + e.toString());
            return -1;
        }
        return 0;
    }

    /**
     * The timestamp is the time elapsed since start: 33,366,000 ns is queued as 33,366 µs. Without
     * an eglCore no frame is submitted, but a pending key-frame request is still sent.
     */
    public void encodeFrame() {
        if (eglCore != null) {
            long ptsNanos = SystemClock.elapsedRealtimeNanos() - startTimeNanos;
            synchronized (pendingTimestamps) {
                pendingTimestamps.add(ptsNanos / 1000);
            }

            // Set before the swap, so the frame handed to the encoder carries this time.
            eglCore.setPresentationTime(ptsNanos);
            eglCore.swapBuffers();
        }

        if (keyFrameRequested) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            try {
                codec.setParameters(params);
                keyFrameRequested = false;
                Logger.info(logTag, "[KeyFrame] Req Key Frame");
            } catch (MediaCodec.CodecException ce) {
                Logger.error(logTag, "MediaCodec SetParameters SYNC_FRAME Failed: " + ce.getDiagnosticInfo());
            }
        }
    }

    /**
     * Valid only after start has created eglCore.
     */
    public void makeEglCurrent() {
        eglCore.makeCurrent();
    }

    public int stop() {
        cleanup();
        return 0;
    }

    /**
     * Input arrives through the surface, so input buffers are never filled here.
     */
    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        Logger.info(logTag, "onInputBufferAvailable " + index);
    }

    /**
     * Runs on the codec's callback thread.
     */
    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        ByteBuffer outputBuffer = codec.getOutputBuffer(index);

        boolean encoderConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

        // After the first buffer, only buffers with the codec-config flag reach initVideoSpsPps.
        if (awaitingSpsPps || encoderConfig) {
            awaitingSpsPps = false;
            int ret = RecordLib.initVideoSpsPps(outputBuffer, info.offset, info.size);
            Logger.info(logTag, "Init SPS PPS Buffer " + (ret == 0 ? "Suc" : "Fail " + ret));
        } else {
            long ptsUs = info.presentationTimeUs;
            long processedPtsUs;
            synchronized (pendingTimestamps) {
                // Queued timestamps of frames the codec skipped are dropped first, so the popped
                // one is the latest not after the codec's own. If the queue is empty, the codec's
                // own timestamp is used.
                while (pendingTimestamps.size() > 1 && pendingTimestamps.get(1) <= ptsUs) {
                    pendingTimestamps.remove(0);
                }
                if (!pendingTimestamps.isEmpty()) {
                    processedPtsUs = pendingTimestamps.remove(0);
                } else {
                    processedPtsUs = ptsUs;
                }
            }

            // With lastPtsUs at 100000 and 90000 popped, 101000 is used.
            if (processedPtsUs < lastPtsUs) processedPtsUs = lastPtsUs + 1000;
            // A popped timestamp later than the codec's own is replaced as well: with the codec at
            // 50000 and 66000 popped, lastPtsUs + 1000 is used.
            if (ptsUs < processedPtsUs) processedPtsUs = lastPtsUs + 1000;

            lastPtsUs = processedPtsUs;

            boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

            if (awaitingKeyFrame && isKeyFrame) {
                awaitingKeyFrame = false;
                Logger.info(logTag, "Get Key Frame " + ptsUs + " " + processedPtsUs);
            }

            // Both times go in milliseconds, truncated, so 66,666 µs becomes 66.
            RecordLib.addVideoFrame(outputBuffer, info.offset, info.size,
                    (info.presentationTimeUs / 1000), (processedPtsUs / 1000),
                    (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
        }

        // The buffer goes back to the codec after RecordLib has been called, so outputBuffer must
        // not be kept beyond this point.
        codec.releaseOutputBuffer(index, false);
    }

    /**
     * Codec errors are not handled; no state changes.
     */
    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    }

    /**
     * A negative key frame interval becomes 1 second. Before N_MR1 the interval is truncated to an
     * integer, so 2.5 becomes 2 and 0.5 becomes 0, which requests all key frames.
     */
    private void configureCodec(int width, int height, int frameRate, int bitRate, float fKeyFrameInterval) throws IOException {
        // Uses the call order that MediaCodec requires: setCallback before configure for callback
        // mode, and createInputSurface after configure and before start.
        if (codec == null) {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(mimeType, width, height);
            // Asks for surface input, which createInputSurface relies on.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

            videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            Logger.info(logTag, "Bitrate mode: CBR, Codec: " + mimeType);

            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                videoFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL,
                        fKeyFrameInterval >= 0 ? fKeyFrameInterval : 1);
            } else {
                int tmp = (int) fKeyFrameInterval;
                videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (tmp < 0 ? 1 : tmp));
            }

            Logger.info(logTag, String.format(  Locale.US,
                    "Width-%d Height-%d Fps-%d Vbr-%d", width, height, frameRate, bitRate));
            Logger.info(logTag, "Keyframe interval " + fKeyFrameInterval);
            Logger.info(logTag, "Video Format " + videoFormat);

            codec = MediaCodec.createEncoderByType(mimeType);
            codec.setCallback(this);
            codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            codec.start();
        }
    }

    /**
     * Takes effect on the next encodeFrame call.
     */
    public void requestKeyFrame() {
        keyFrameRequested = true;
    }

    /**
     * Checks support by configuring and starting a real encoder at 1 Mbit/s, 15 fps, CBR, with a 1
     * second key-frame interval. It returns true only if start succeeds. A created codec is
     * stopped and released whether or not start succeeded.
     */
    private static boolean checkEncoder(int width, int height, String mimeType) {
        boolean ret = false;

        MediaCodec testCodec = null;
        try {
            int videoBitrate = 1024 * 1024;

            MediaFormat videoFormat = MediaFormat.createVideoFormat(mimeType, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);

            videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                videoFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            } else {
                videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            }

            Logger.info(logTag, String.format(  Locale.US,
                    "CheckEncoder MIMEType:%s Width-%d Height-%d Fps-%d Vbr-%d", mimeType, width, height, 15, videoBitrate));
            Logger.info(logTag, "Keyframe interval 1");
            Logger.info(logTag, "Video Format " + videoFormat);

            testCodec = MediaCodec.createEncoderByType(mimeType);
            testCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            testCodec.start();

            ret = true;
        } catch (Throwable e) {
            Logger.error(logTag, "CheckEncoder Start Exception " + e.toString());
        } finally {
            if (testCodec != null) {
                try {
                    testCodec.stop();
                } catch (Throwable e) {
                    Logger.error(logTag, "CheckEncoder Stop Exception " + e.toString());
                }
            }

            if (testCodec != null) {
                try {
                    testCodec.release();
                } catch (Throwable e) {
                    Logger.error(logTag, "CheckEncoder Stop Exception " + e.toString());
                }
            }
        }

        Logger.info(logTag, String.format( Locale.US,
                "checkEncoder MIMEType:%s Width:%d, Height:%d is %s", mimeType, width, height, (ret ? "OK" : "Not OK")));

        return ret;
    }
}
