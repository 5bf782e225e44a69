/*
 * Drives periodic video capture and encoding on a dedicated HandlerThread. Init stores the size,
 * rate and source parameters and builds the capture source and encoder; Init must run first
 * because every handler message uses both objects. Start replaces any running thread and posts
 * START, which attaches and prepares the source, starts the encoder, sets up rendering and begins
 * a self-rescheduling RENDER loop that renders one source frame and encodes it per tick. Stop
 * posts STOP, which releases the source, stops the encoder and quits the thread, and waits up to
 * three seconds. ForceIDR and errors reported back to the native side also run on that thread.
 */
package com.netease.cc.capture.video;

import source.CameraVideoSource;
import source.GameCaptureVideoSource;
import source.TextureVideoSource;
import source.VideoCaptureSource;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import exception.VideoException;
import com.netease.cc.RecordConfig;
import com.netease.cc.encoder.videoencoder.VideoEncoder;
import com.netease.cc.recordlib.RecordLib;
import log.Logger;
import filter.DisplayRotation;
import video.encoder.VideoEncoderFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTicker {

    // Handler message codes
    private static final int CMD_VIDEOTICKER_START = 0;
    private static final int CMD_VIDEOTICKER_RENDER = 1;
    private static final int CMD_VIDEOTICKER_STOP = 2;
    private static final int CMD_VIDEOTICKER_ENC_IDR = 3;

    // Video capture source types
    private static final int RECORD_VIDEO_SOURCE_CAMERA = 1;
    private static final int RECORD_VIDEO_SOURCE_EXTERNAL = 2;
    private static final int RECORD_VIDEO_SOURCE_MEDIA_PROJECTION = 3;

    /**
     * Both objects are created in Init and then used only from the worker thread's messages.
     */
    private VideoCaptureSource captureSource;
    private VideoEncoder videoEncoder;
    private HandlerThread workerThread = null;
    private VideoTickerHandler handler = null;
    // 录制参数
    private RecordConfig config = null;
    private int srcWidth;
    private int srcHeight;
    private int outWidth;
    private int outHeight;
    private int frameRate;
    private int bitRate;
    private float qualityFactor;
    private long startTimestamp;
    /**
     * These four values are read by createCaptureSource, so Init must store them before it builds
     * the source.
     */
    private int sourceSelector;
    private int sourceArg1;
    private int sourceArg2;
    private int sourceArg3;

    /**
     * Counts render failures in a row; one successful render resets it to zero.
     */
    private int consecutiveFailedFrames = 0;
    /**
     * Set once the first capture error has gone to the native side, so later failures are not
     * reported again.
     */
    private boolean errorReported = false;


    /**
     * Posts the keyframe request instead of calling the encoder directly, keeping encoder access
     * on the worker thread; before Start it does nothing and still returns 0.
     */
    public int ForceIDR() {
        if (handler != null) {
            handler.obtainMessage(CMD_VIDEOTICKER_ENC_IDR).sendToTarget();
        }
        return 0;
    }

    public int Init(RecordConfig config, int sourceType, int srcWidth, int srcHeight,
                    int outWidth, int outHeight, int frameRate, int bitRate,
                    float qualityFactor, long startTime, int sourceSelector, int sourceArg1, int sourceArg2, int sourceArg3, int videoEncTye) {
        try {
            this.config = config;

            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;

            this.outWidth = outWidth;
            this.outHeight = outHeight;

            this.frameRate = frameRate;
            this.bitRate = bitRate;
            this.qualityFactor = qualityFactor;

            this.startTimestamp = startTime;

            this.sourceSelector = sourceSelector;
            this.sourceArg1 = sourceArg1;
            this.sourceArg2 = sourceArg2;
            this.sourceArg3 = sourceArg3;

            // Relies on the source fields set just above; an unknown sourceType throws here and
            // Init returns -1.
            this.captureSource = createCaptureSource(this.config, sourceType, srcWidth, srcHeight);
            this.videoEncoder = VideoEncoderFactory.createVideoEncoder(this.config, videoEncTye);

        } catch (VideoException e) {
            Logger.error("VideoTicker", "VideoTicker Init Error " + e.toString());
            // A VideoException returns its own code, any other failure returns -1, and success
            // returns 0.
            return e.getCode();
        } catch (Throwable t) {
            Logger.error("VideoTicker", "VideoTicker Init Error " + t.toString());
            return -1;
        }

        return 0;
    }

    public void SetRotation(int rotation, int screenWidth, int screenHeight) {
      DisplayRotation.apply(rotation, screenWidth, screenHeight);
    }

    private final String TAG = "VideoTicker";

    public int Start() {

        // Calling Stop first shuts down any earlier worker thread, so repeated Start calls do not
        // leave two render loops running.
        Stop();

        Logger.info(TAG, "[VideoTicker] Req Start");

        workerThread = new HandlerThread("VideoTicker");
        workerThread.start();

        handler = new VideoTickerHandler(workerThread.getLooper());
        handler.obtainMessage(CMD_VIDEOTICKER_START).sendToTarget();

        return 0;
    }

    public int Stop() {
        Logger.info(TAG, "[VideoTicker] Req Stop");

        if (handler != null) {
            handler.obtainMessage(CMD_VIDEOTICKER_STOP).sendToTarget();

            try {
                // Waits at most 3000 ms for the STOP message to quit the thread; if it takes
                // longer, Stop returns anyway.
                workerThread.join(3000);
                Logger.info(TAG, "[VideoTicker] Stop Success");
            } catch (InterruptedException e) {
                Logger.error(TAG, " Video Ticker Stop Exception " + e.toString());
            }
            // Clearing the handler makes a RENDER message still in the queue return early in
            // renderFrame instead of rescheduling.
            handler = null;
        }
        return 0;
    }


    private class VideoTickerHandler extends Handler {

        /**
         * Default of 30 ms between ticks until startCapture sets it from the frame rate.
         */
        private int frameIntervalMs = 30;

        VideoTickerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_VIDEOTICKER_START:
                    startCapture();
                    break;
                case CMD_VIDEOTICKER_RENDER:
                    renderFrame();
                    break;
                case CMD_VIDEOTICKER_STOP:
                    // Dropping queued messages first stops any pending RENDER from reaching the
                    // released source or stopped encoder.
                    removeCallbacksAndMessages(null);
                    captureSource.release();
                    videoEncoder.stop();
                    // quitSafely lets messages already due finish, then ends the looper so the
                    // join in Stop can return.
                    workerThread.quitSafely();
                    Logger.info(TAG, "[VideoTicker] Thread Quit, Stop Video Capture And Encode");
                    break;
                case CMD_VIDEOTICKER_ENC_IDR:
                    videoEncoder.requestIdr();
                    break;
            }
        }

        private void renderFrame() {
            if (handler == null) {
                return;
            }
            // The next tick is scheduled before drawing, so the delay runs from the start of this
            // frame; removing the earlier RENDER message keeps exactly one tick pending.
            handler.removeMessages(CMD_VIDEOTICKER_RENDER);
            handler.sendEmptyMessageDelayed(CMD_VIDEOTICKER_RENDER, frameIntervalMs);

            // Clears the output-sized viewport to transparent black so a failed render does not
            // leave the previous frame behind.
            GLES20.glViewport(0, 0, outWidth, outHeight);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


            int ret = captureSource.render();
            if (ret != 0) {
                consecutiveFailedFrames++;
            } else {
                consecutiveFailedFrames = 0;
            }

            checkCaptureHealth(ret);

            // A frame is handed to the encoder even when the render failed.
            videoEncoder.encodeFrame();
        }

        private void startCapture() {

            Logger.info(TAG, "[VideoTicker] Thread Start， Start Video Capture And Encode");

            try {
                int ret = 0;

                // The source must be attached and prepared before the encoder starts and rendering
                // is set up.
                captureSource.attach(this);

                captureSource.prepare();


                // 启动视频编码器
                ret = videoEncoder.start(outWidth, outHeight, frameRate, bitRate, qualityFactor, startTimestamp);
                // An encoder start failure only logs and returns, so no render loop starts and
                // nothing is reported to the native side.
                if (ret < 0) {
                    Logger.error(TAG, "[VideoTicker] Video Encoder Start Failed!!!");
                    return;
                }


                // A setup failure is reported to the native side, and again no render loop starts.
                ret = captureSource.setupRender(this, srcWidth, srcHeight, outWidth, outHeight);
                if (ret < 0) {
                    Logger.error(TAG, "[VideoTicker] Video Capture RenderSetup Failed!!! ret-" + ret);
                    // 通知Native侧发生错误
                    reportCaptureError(ret);
                    return;
                }

                // Integer division, e.g. 30 fps gives 33 ms and 60 fps gives 16 ms; a frame rate
                // of 0 throws, is caught below, and the loop never starts.
                this.frameIntervalMs = 1000 / frameRate;

                handler.obtainMessage(CMD_VIDEOTICKER_RENDER).sendToTarget();

            } catch (Throwable t) {
                Logger.error(TAG, "Video Capture Start Fail " + t.toString());
            }
        }

        private void checkCaptureHealth(int ret) {
            // With a limit of 60, the report is sent on the 61st failure in a row, carrying that
            // frame's render code.
            int maxConsecutiveFailedFrames = 60;
            if (consecutiveFailedFrames > maxConsecutiveFailedFrames) {
                reportCaptureError(ret);
            }
        }

        /**
         * Sends a JSON command such as {"cmd":"CaptureError","code":-3} through the native command
         * channel, at most once per ticker.
         */
        private void reportCaptureError(int ret) {
            if (errorReported) {
                return;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cmd", "CaptureError");
                jsonObject.put("code", ret);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            RecordLib.Command(jsonObject.toString());
            errorReported = true;
        }
    }


    /// 创建投屏源
    /// \param config GameRecord Config

    private VideoCaptureSource createCaptureSource(RecordConfig config, int sourceType, int srcWidth, int srcHeight) throws Exception {

        VideoCaptureSource captureSource = null;

        // Camera sources use the selector and all three extra args, external texture sources use
        // the source size, and media-projection sources use the three extra args.
        switch (sourceType) {
            case RECORD_VIDEO_SOURCE_CAMERA: {
                captureSource = new CameraVideoSource(config, sourceSelector, sourceArg1, sourceArg2, sourceArg3);
                break;
            }
            case RECORD_VIDEO_SOURCE_EXTERNAL: {
                captureSource = new TextureVideoSource(config, srcWidth, srcHeight);
                break;
            }
            case RECORD_VIDEO_SOURCE_MEDIA_PROJECTION: {
                captureSource = new GameCaptureVideoSource(config, sourceArg1, sourceArg2, sourceArg3);
                break;
            }
            default:
                throw new Exception("Invalid Video Capture");
        }
        return captureSource;
    }

}
