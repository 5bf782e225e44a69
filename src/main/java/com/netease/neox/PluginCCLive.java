/*
 * Plugin registered as "cclive" that creates CCPlayer instances for the activity it receives in
 * onCreate and keeps track of them. It forwards pause, resume and destroy to every tracked player.
 * The remaining methods pass calls straight through to the CC message SDK, the live-data SDK and
 * IjkMediaPlayer.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.CCMsgSdk.CCMsgSdk;
import com.netease.cc.cclivedatasdk.CCLiveDataSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PluginCCLive extends PluginBase {

    /**
     * Set in onCreate, and createCCPlayer needs it, so players should be created only after the
     * plugin's onCreate has run.
     */
    private Activity m_context = null;
    /**
     * Copy-on-write, so the for-each loops in the lifecycle handlers iterate a snapshot and do not
     * throw ConcurrentModificationException if createCCPlayer or destroyCCPlayer changes the list
     * meanwhile.
     */
    private CopyOnWriteArrayList<CCPlayer> m_players = new CopyOnWriteArrayList<>();

    @Override
    public String getName() {
        return "cclive";
    }

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
        m_context = context;
    }

    @Override
    public void onStop(Activity context) {
    }

    /**
     * Every remaining player gets onDestroy, and then the list is emptied so that the plugin holds
     * no players after the activity is gone.
     */
    @Override
    public void onDestroy(Activity context) {
        for (CCPlayer player : m_players)
            player.onDestroy();
        m_players.clear();
    }

    @Override
    public void onPause(Activity context) {
        for (CCPlayer player : m_players)
            player.onPause();
    }

    @Override
    public void onResume(Activity context) {
        for (CCPlayer player : m_players)
            player.onResume();
    }

    @Override
    public void onRestart(Activity context) {
    }

    @Override
    public void onWindowFocusChanged(Activity context, boolean hasFocus) {
    }

    @Override
    public void onSaveInstanceState(Activity context, Bundle outState) {
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Activity context, Configuration newConfig) {
    }

    @Override
    public void onBackPressed(Activity context) {
    }

    @Override
    public void onNewIntent(Activity context, Intent intent) {
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    }

    /**
     * The player is kept in m_players until destroyCCPlayer is called or the activity is
     * destroyed.
     */
    public CCPlayer createCCPlayer() {
        CCPlayer player = new CCPlayer(m_context);
        m_players.add(player);
        return player;
    }

    /**
     * A null player is ignored; otherwise the player is destroyed first and only then removed from
     * tracking.
     */
    public void destroyCCPlayer(CCPlayer player) {
        if (player != null) {
            player.destroy();
            m_players.remove(player);
        }
    }

    public int controlMsg(String roomid, int control) {
        return CCMsgSdk.shareInstance().control(roomid, control);
    }

    /**
     * Converts the SDK's message list to an array; a null or empty list yields null rather than an
     * empty array.
     */
    public String[] fetchMsg() {
        List<String> msgs = CCMsgSdk.shareInstance().fetchMessage();
        if (msgs != null && !msgs.isEmpty())
            return msgs.toArray(new String[msgs.size()]);
        return null;
    }

    public int controlLiveData(String config) {
        return CCLiveDataSdk.control(config);
    }

    public String fetchLiveData() {
        return CCLiveDataSdk.getData();
    }

    /**
     * Hardware decoding counts as supported when IjkMediaPlayer reports a non-empty preferred
     * H.264 decoder name.
     */
    public boolean supportHardwareDecoder() {
        String name = IjkMediaPlayer.getPreferH264Decoder();
        return name != null && !name.isEmpty();
    }
}
