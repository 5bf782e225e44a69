/*
 * Wraps an IjkMediaPlayer for native code, which drives playback through the public methods and
 * gets events through static native callbacks, each addressed by the handle passed to setHandle.
 * The player is created lazily by playLive or playVOD and is discarded by stop, setVbr, destroy
 * and onDestroy. While m_handle is 0, every callback into native code is skipped. The handle and
 * the pending-texture flag are shared between player callbacks and callers, and are read and
 * written inside synchronized(this) blocks. Live play needs login to have set a source first;
 * otherwise it only reports an error.
 */
package com.netease.neox;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CCPlayer implements IMediaPlayer.onGetVbrListListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnRequestUpdateTexture, IMediaPlayer.OnCompletionListener, IMediaPlayer.onReportStatics, IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.onNotifyIsFreeStreamListener {
    private Activity m_context = null;
    private IjkMediaPlayer m_player = null;
    private String m_src = null;
    private String m_urs = null;
    private int m_game_uid = 0;
    private String m_device_id = null;
    private String m_extra_info = "";
    private int m_width = 0;
    private int m_height = 0;
    private String m_curVbr = "";
    /**
     * Stays null until the player reports its list through setVbrList; while it is null, setVbr
     * accepts any value.
     */
    private List<String> m_vbrList = null;
    private String m_url = null;
    /**
     * Set by onRequestUpdateTexture when a new frame is ready, and cleared by whichever of
     * updateExternal, needUpdateExternal or doUpdateExternal consumes it.
     */
    private boolean m_update_texture = false;
    /**
     * Native receiver of every callback; 0 means there is none, and then no native method is
     * called.
     */
    private long m_handle = 0;
    /**
     * Guards the one-time nativeOnVideoReady report; it is cleared whenever the player is stopped,
     * so the next play reports again.
     */
    private boolean m_is_video_ready = false;
    private boolean m_is_free_flow = false;
    /**
     * Number of loops for local files, applied when the player is created and on every
     * setLoopCount.
     */
    private int m_loop_count = 1;

    public CCPlayer(Activity ctx){
        m_context = ctx;
    }
    void destroy(){
        // The handle is cleared before release, so callbacks fired while the player shuts down
        // find 0 and skip native code.
        setHandle(0);
        if(m_player != null){
            m_player.release();
            m_player = null;
        }
    }
    public
    int getTextureName(){
        if(m_player != null) {
            return m_player.getTextureName();
        }else{
            return 0;
        }
    }
    private
    void initPlayer(){
        if(m_player == null){
            m_player = new IjkMediaPlayer();
            m_player.setDevMode(false);
            String decoder = IjkMediaPlayer.getPreferH264Decoder();
            // Hardware decoding is turned on only when a preferred H.264 decoder name is reported,
            // that is, one that is non-null and non-empty.
            m_player.setMediaCodecEnabled(decoder != null && !decoder.isEmpty());
            m_player.setOnGetVbrListListener(this);
            m_player.setOnErrorListener(this);
            m_player.setOnReUpdateTextureListener(this);
            m_player.setOnCompletionListener(this);
            m_player.setOnReportStatics(this);
            m_player.setOnSeekCompleteListener(this);
            m_player.setNotifyIsFreeStreamListener(this);
            m_player.setLoopLocalFileNumber(m_loop_count);
        }
    }
    public
    void playLive(String url){
        m_url = url;
        initPlayer();
        // m_url has already been overwritten, so while playing, the new url is not played now but
        // is the one a later setVbr restart uses.
        if(m_player.isPlaying()) {
            return;
        }
        // Without a source from login, live play is not started and an error is reported to native
        // code instead.
        if(m_src != null && !m_src.isEmpty()){
            String user = m_urs;
            if(user == null || user.isEmpty()){
                user = "player@example.com";
            }
            String device = m_device_id;
            if(device == null || device.isEmpty()){
                // A missing device id falls back to the telephony device id, and to a fixed
                // placeholder if that call throws or returns null.
                try {
                    TelephonyManager tm = (TelephonyManager) m_context.getSystemService("phone");
                    device = tm.getDeviceId();
                }catch (Exception e){
                    device = null;
                    Log.e("NeoXCCPlayer", "getDeviceId failed");
                }
                if(device == null){
                    device = "whatever";
                }
            }
            int ret = m_player.StartPlay(m_url, m_src, user, m_game_uid, device, m_curVbr, m_extra_info, m_is_free_flow);
            // A nonzero return from StartPlay is treated as failure and reported through
            // nativeOnError.
            if (ret != 0) {
                synchronized (this) {
                    if(m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }else{
            synchronized (this) {
                if(m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
        }
    }
    public
    void enableFreeFlow(boolean enable){
        m_is_free_flow = enable;
    }
    public
    boolean isFreeFlowEnabled(){
        return m_is_free_flow;
    }
    public
    void playVOD(String url){
        m_url = url;
        initPlayer();
        if(m_player.isPlaying()) {
            return;
        }
        // On-demand play needs no login and sends only the url, with a fixed user-agent option.
        m_player.setAvFormatOption("user-agent", "ccplayersdk");
        int ret = m_player.StartPlay(m_url);
        if (ret != 0) {
            synchronized (this) {
                if(m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
        }
    }
    public
    void login(String src, String user, String pass){
        // Only source and user are kept; the password argument is not stored.
        m_src = src;
        m_urs = user;
    }
    public
    void setUserInfo(int uid, String device){
        m_game_uid = uid;
        m_device_id = device;
    }
    public
    void setExtraInfo(String extra){
        if(extra == null){
            m_extra_info = "";
        }else{
            m_extra_info = extra;
        }
    }
    public
    void stop(){
        // Listeners are detached before stopping so this player delivers no further callbacks. The
        // handle is left as it is, so a new play can still report to native code.
        if(m_player != null){
            m_player.setOnGetVbrListListener(null);
            m_player.setOnErrorListener(null);
            m_player.setOnReUpdateTextureListener(null);
            m_player.setOnCompletionListener(null);
            m_player.setOnReportStatics(null);
            m_player.setOnSeekCompleteListener(null);
            m_player.setNotifyIsFreeStreamListener(null);
            m_player.stop();
            m_player.release();
            m_player = null;
            m_is_video_ready = false;
        }
    }
    public
    void setVolume(float volume){
        if(m_player != null){
            m_player.setVolume(volume, volume);
        }
    }
    public
    void setVbr(String vbr){
        // Example with list ["high","low"] and current "high": "low" stops the player and replays
        // the stored url through playLive, while "high" or "ultra" changes nothing. Before any
        // list arrives, every non-empty value is taken, and with no player it is only stored for
        // the next playLive.
        if(vbr == null || vbr.isEmpty()){
            return;
        }
        boolean stop_player = false;
        boolean restart = false;
        if(m_vbrList == null){
            m_curVbr = vbr;
            if(m_player != null){
                stop_player = true;
                restart = true;
            }
        }else{
            if(!m_curVbr.equals(vbr) && m_vbrList.contains(vbr)) {
                m_curVbr = vbr;
                if(m_player != null){
                    stop_player = true;
                    restart = true;
                }
            }
        }
        if(stop_player && m_player != null){
            m_player.stop();
            m_player.release();
            m_player = null;
            m_is_video_ready = false;
        }
        if(restart && m_url != null && !m_url.isEmpty()) {
            playLive(m_url);
        }
    }
    public
    int getWidth(){
        return m_width;
    }
    public
    int getHeight(){
        return m_height;
    }
    public
    void updateExternal(){
        synchronized(this) {
            if(m_update_texture) {
                if(m_player != null){
                    m_update_texture = false;
                    m_player.updateTextureContent();
                }
            }
        }
    }
    public
    boolean needUpdateExternal(){
        boolean ret = false;
        synchronized (this) {
            if(m_update_texture) {
                if(m_player != null){
                    m_update_texture = false;
                    ret = true;
                }
            }
        }
        return ret;
    }
    public
    void doUpdateExternal(){
        synchronized (this) {
            if(m_player != null){
                m_player.updateTextureContent();
                m_update_texture = false;
            }
        }
    }
    public
    void setHandle(long handle){
        synchronized (this) {
            m_handle = handle;
        }
    }
    public
    long getDuration(){
        if(m_player != null){
            return m_player.getDuration();
        }else{
            return 0;
        }
    }
    public
    long getCurrentPosition(){
        if(m_player != null){
            return m_player.getCurrentPosition();
        }else{
            return 0;
        }
    }
    public
    void pause(){
        if(m_player != null){
            // An IllegalStateException from the player, thrown for a call made in the wrong state,
            // is reported to native code rather than rethrown; resume and seekTo do the same.
            try {
                m_player.pause();
            }catch (IllegalStateException e){
                e.printStackTrace();
                synchronized (this) {
                    if(m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }
    public
    void resume(){
        if(m_player != null){
            try {
                m_player.start();
            }catch (IllegalStateException e){
                e.printStackTrace();
                synchronized (this) {
                    if(m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }
    public
    void seekTo(long time){
        if(m_player != null){
            try {
                m_player.seekTo(time);
            }catch (IllegalStateException e){
                e.printStackTrace();
                synchronized (this) {
                    if(m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }
    public
    int openCCLiveApp(int appid, int channel){
        // Returns -1 when there is no player or the call throws IllegalStateException; otherwise
        // it returns the player's own result.
        int ret = -1;
        if(m_player != null) {
            try {
                ret = m_player.OpenCCAppWithRoomId(m_context, appid, channel);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
        return ret;
    }
    public
    void setLoopCount(int loop){
        m_loop_count = loop;
        if(m_player != null){
            m_player.setLoopLocalFileNumber(m_loop_count);
        }
    }
    public
    int getLoopCount(){
        return m_loop_count;
    }
    public
    void onResume(){
        // Returning to the foreground resumes the video display and unmutes; onPause does the
        // reverse with setMuted(1).
        if(m_player != null) {
            m_player.resumeVideoDisplay();
            m_player.setMuted(0);
        }
    }
    public
    void onPause(){
        if(m_player != null) {
            m_player.pauseVideoDisplay();
            m_player.setMuted(1);
        }
    }
    public
    void onDestroy(){
        // Same teardown as destroy, clearing the handle before releasing the player.
        setHandle(0);
        if(m_player != null){
            m_player.release();
            m_player = null;
        }
    }
    @Override
    public void setVbrList(List<String> vbrList, String curVbr) {
        // The list is stored even without a player. The current value is taken from the player,
        // not from the curVbr argument, and both are forwarded as an array only while a handle is
        // set.
        m_vbrList = vbrList;
        if(m_player != null){
            m_curVbr = m_player.getCurrentPlayVbr();
            synchronized (this) {
                if(m_handle != 0) {
                    String[] vbrs = new String[vbrList.size()];
                    nativeOnGetVbrList(m_handle, m_curVbr, vbrList.toArray(vbrs));
                }
            }
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.e("NeoXCCPlayer", "Error: "+what+","+extra);
        synchronized (this) {
            if(m_handle != 0) {
                nativeOnError(m_handle);
            }
        }
        // Returning true marks the error as handled after native code has been told.
        return true;
    }

    @Override
    public void onRequestUpdateTexture() {
        synchronized(this) {
            if(m_player != null) {
                m_width = m_player.getVideoWidth();
                m_height = m_player.getVideoHeight();
            }
            // The flag is raised even without a player; the consumers then find no player and
            // leave it set.
            m_update_texture = true;
            // Video ready is reported to native code only once per play, on the first texture
            // update that has a handle; the size is read from the player on every frame.
            if(!m_is_video_ready) {
                if (m_player != null && m_handle != 0) {
                    m_is_video_ready = true;
                    nativeOnVideoReady(m_handle, m_width, m_height);
                }
            }
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        synchronized(this) {
            if(m_player != null && m_handle != 0) {
                // Completion also marks the video ready, so no later texture update sends
                // nativeOnVideoReady until stop or setVbr resets the flag.
                m_is_video_ready = true;
                nativeOnVideoComplete(m_handle);
            }
        }
    }
    @Override
    public void reportHttpStatics(String statics){
        synchronized (this){
            if(m_handle != 0) {
                nativeOnReportStat(m_handle,statics);
            }
        }
    };

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        synchronized(this) {
            if(m_player != null && m_handle != 0) {
                nativeOnSeekComplete(m_handle);
            }
        }
    }

    @Override
    public void notifyIsFreeStream(int isFree) {
        synchronized(this) {
            if(m_player != null && m_handle != 0) {
                boolean bOldFreeFlow = m_is_free_flow;
                // Any nonzero value means free. For example, a change from false to true sends
                // nativeOnFreeFlow(handle, true), and the new value is also what the next
                // StartPlay receives.
                m_is_free_flow = isFree != 0;
                // Native code is notified when free flow changes.
                if(bOldFreeFlow != m_is_free_flow){
                    nativeOnFreeFlow(m_handle, m_is_free_flow);
                }
            }
        }
    }
    /**
     * Static native callbacks; each receives the handle that setHandle stored.
     */
    public native static void nativeOnVideoComplete(long handle);
    public native static void nativeOnVideoReady(long handle, int width, int height);
    public native static void nativeOnGetVbrList(long handle, String currentVbr, String[] vbrList);
    public native static void nativeOnError(long handle);
    public native static void nativeOnReportStat(long handle, String statics);
    public native static void nativeOnSeekComplete(long handle);
    public native static void nativeOnFreeFlow(long handle, boolean bIsFreeFlow);
}
