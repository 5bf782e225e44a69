package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the CC fork of ijkplayer (its Java part and native library are not served). It decodes nothing: it
 * "plays" what the URL says, and its events come on the main looper as the real player's would.
 * - StartPlay answers -1 for a URL that is empty or whose scheme is not http, https, rtmp or file; else 0.
 * - Then a file: URL whose file is missing gives onError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO), and a URL without
 *   numbers in the query parameters w and h (the video size) onError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED).
 * - Otherwise it is prepared: a live play (StartPlay with login data) reports the VBR list of the parameter vbr
 *   (comma-separated) and the current one, then come a statistics report, a texture update with the size, and for a
 *   live play with the parameter free the free-stream flag.
 * - With the parameter duration (ms) it completes after that much playing time (times the loop count for a file:
 *   URL); pause and start stop and go on with the clock; seekTo moves the position and reports seek complete.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    private static int sTextures;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mComplete = this::complete;
    private OnCompletionListener mOnCompletion;
    private OnErrorListener mOnError;
    private OnSeekCompleteListener mOnSeekComplete;
    private OnRequestUpdateTexture mOnUpdateTexture;
    private onGetVbrListListener mOnVbrList;
    private onReportStatics mOnStatics;
    private onNotifyIsFreeStreamListener mOnFreeStream;
    private boolean mMediaCodec;
    private String mUserAgent;
    private int mLoops = 1;
    private Uri mUri;
    private boolean mLive;
    private String mVbr = "";
    private boolean mStarted;
    private boolean mPlaying;
    private long mPlayed;
    private long mResumedAt;
    private int mWidth;
    private int mHeight;
    private long mDuration;
    private int mTexture;
    private boolean mDisplayPaused;

    /** The name of a hardware decoder for H.264 that this device lists, or null. */
    public static String getPreferH264Decoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            boolean hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? info.isHardwareAccelerated()
                    : !info.getName().startsWith("OMX.google.");
            if (hardware && !info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains("video/avc")) {
                return info.getName();
            }
        }
        return null;
    }

    public void setDevMode(boolean devMode) {
        // Debug logging of the native player: nothing to log here.
    }

    public void setMediaCodecEnabled(boolean enabled) {
        mMediaCodec = enabled;
    }

    public void setAvFormatOption(String name, String value) {
        if ("user-agent".equals(name)) {
            mUserAgent = value;
        }
    }

    public void setLoopLocalFileNumber(int loops) {
        mLoops = Math.max(1, loops);
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletion = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnError = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mOnSeekComplete = l;
    }

    public void setOnReUpdateTextureListener(OnRequestUpdateTexture l) {
        mOnUpdateTexture = l;
    }

    public void setOnGetVbrListListener(onGetVbrListListener l) {
        mOnVbrList = l;
    }

    public void setOnReportStatics(onReportStatics l) {
        mOnStatics = l;
    }

    public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener l) {
        mOnFreeStream = l;
    }

    /** Live play. */
    public int StartPlay(String url, String src, String user, int uid, String device, String vbr, String extra,
            boolean freeFlow) {
        mLive = true;
        mVbr = vbr == null ? "" : vbr;
        return start(url);
    }

    /** Play on demand. */
    public int StartPlay(String url) {
        mLive = false;
        return start(url);
    }

    private int start(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null || !Arrays.asList("http", "https", "rtmp", "file").contains(scheme)) {
            return -1;
        }
        mUri = uri;
        mStarted = true;
        mPlayed = 0;
        mHandler.post(this::prepare);
        return 0;
    }

    private void prepare() {
        if (!mStarted) {
            return;
        }
        int extra = "file".equals(mUri.getScheme()) && !new File(mUri.getPath()).exists() ? MEDIA_ERROR_IO : 0;
        String free = mUri.getQueryParameter("free");
        int isFree = -1;
        try {
            mWidth = Integer.parseInt(mUri.getQueryParameter("w"));
            mHeight = Integer.parseInt(mUri.getQueryParameter("h"));
            String duration = mUri.getQueryParameter("duration");
            mDuration = duration == null ? 0 : Long.parseLong(duration);
            isFree = free == null ? -1 : Integer.parseInt(free);
        } catch (NumberFormatException e) {
            extra = extra != 0 ? extra : MEDIA_ERROR_UNSUPPORTED;
        }
        if (extra != 0) {
            stop();
            if (mOnError != null) {
                mOnError.onError(this, MEDIA_ERROR_UNKNOWN, extra);
            }
            return;
        }
        mTexture = ++sTextures;
        String vbrs = mUri.getQueryParameter("vbr");
        if (mLive && vbrs != null && mOnVbrList != null) {
            List<String> list = Arrays.asList(vbrs.split(","));
            mVbr = list.contains(mVbr) ? mVbr : list.get(0);
            mOnVbrList.setVbrList(list, mVbr);
        }
        if (mOnStatics != null) {
            try {
                mOnStatics.reportHttpStatics(new JSONObject().put("url", mUri.toString()).put("width", mWidth)
                        .put("height", mHeight).put("vbr", mVbr).put("media_codec", mMediaCodec)
                        .put("user_agent", mUserAgent).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mPlaying = false;
        start();
        if (mLive && isFree >= 0 && mOnFreeStream != null) {
            mOnFreeStream.notifyIsFreeStream(isFree);
        }
    }

    private long total() {
        return "file".equals(mUri.getScheme()) ? mDuration * mLoops : mDuration;
    }

    private void complete() {
        mPlayed = total();
        mPlaying = false;
        if (mOnCompletion != null) {
            mOnCompletion.onCompletion(this);
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void start() {
        if (!mStarted) {
            throw new IllegalStateException("not started");
        }
        if (!mPlaying) {
            mPlaying = true;
            mResumedAt = SystemClock.uptimeMillis();
            if (mDuration > 0) {
                mHandler.postDelayed(mComplete, total() - mPlayed);
            }
            requestTexture();
        }
    }

    public void pause() {
        if (!mStarted) {
            throw new IllegalStateException("not started");
        }
        mPlayed = played();
        mPlaying = false;
        mHandler.removeCallbacks(mComplete);
    }

    public void seekTo(long ms) {
        if (!mStarted) {
            throw new IllegalStateException("not started");
        }
        boolean playing = mPlaying;
        pause();
        mPlayed = Math.max(0, mDuration > 0 ? Math.min(ms, total()) : ms);
        if (playing) {
            start();
        }
        mHandler.post(() -> {
            if (mOnSeekComplete != null) {
                mOnSeekComplete.onSeekComplete(this);
            }
        });
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        mStarted = false;
        mPlaying = false;
    }

    public void release() {
        stop();
        mTexture = 0;
        mOnCompletion = null;
        mOnError = null;
        mOnSeekComplete = null;
        mOnUpdateTexture = null;
        mOnVbrList = null;
        mOnStatics = null;
        mOnFreeStream = null;
    }

    private long played() {
        return mPlayed + (mPlaying ? SystemClock.uptimeMillis() - mResumedAt : 0);
    }

    public long getCurrentPosition() {
        if (mDuration <= 0) {
            return played();
        }
        long played = Math.min(played(), total());
        return played == total() ? mDuration : played % mDuration;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getVideoWidth() {
        return mWidth;
    }

    public int getVideoHeight() {
        return mHeight;
    }

    public String getCurrentPlayVbr() {
        return mVbr;
    }

    public int getTextureName() {
        return mTexture;
    }

    /** Latches the newest frame into the texture: there is no GL context here, so there is nothing to latch. */
    public void updateTextureContent() {
    }

    private void requestTexture() {
        if (!mDisplayPaused && mOnUpdateTexture != null) {
            mOnUpdateTexture.onRequestUpdateTexture();
        }
    }

    public void pauseVideoDisplay() {
        mDisplayPaused = true;
    }

    public void resumeVideoDisplay() {
        mDisplayPaused = false;
        if (mPlaying) {
            requestTexture();
        }
    }

    /** No sound is played here, so there is nothing to mute. */
    public void setMuted(int muted) {
    }

    /** No sound is played here, so there is no volume to set. */
    public void setVolume(float left, float right) {
    }

    /** Opens the CC app in the room; -1 when no app on the device takes the link. */
    public int OpenCCAppWithRoomId(Context context, int appid, int channel) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("cc://room?appid=" + appid + "&channel=" + channel))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return -1;
        }
        context.startActivity(intent);
        return 0;
    }
}
