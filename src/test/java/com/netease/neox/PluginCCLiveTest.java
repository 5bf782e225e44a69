/*
 * Tests the "cclive" plugin and its CCPlayer objects by watching the engine callbacks they print.
 * setUp redirects System.out into a buffer, and told() counts how many times "[engine] " followed
 * by a given text appears in that buffer. Each player is given a handle, which appears as the
 * first argument of its callbacks. The tests move time forward by idling the main looper, and
 * assert callback counts after each step. The original stdout is restored after every test.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.h73.jhqyna.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PluginCCLiveTest {
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private ActivityController<MainActivity> controller;
    private PluginCCLive live;

    @Before
    public void setUp() {
        // Autoflush is on, so each printed line reaches the buffer before told() reads it.
        System.setOut(new PrintStream(engine, true));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        live = (PluginCCLive) controller.get().getPlugin("cclive");
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private int told(String line) {
        // Splits on the quoted text, so brackets and parentheses match literally, with limit -1 so
        // trailing empty pieces are kept; the count is pieces minus one, e.g. "x[engine] Ay" split
        // on "[engine] A" gives ["x","y"], which counts as 1.
        return engine.toString().split(java.util.regex.Pattern.quote("[engine] " + line), -1).length - 1;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock and runs the tasks that fall due; 0 runs only what is
        // already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void msgAndLiveDataSdksHandBackWhatTheyWereGiven() {
        assertEquals(0, live.controlMsg("1", 1));
        // The control call comes back as one JSON message; the next fetch gives null, so fetching
        // drains the queue.
        assertArrayEquals(new String[] {"{\"roomid\":\"1\",\"control\":1}"}, live.fetchMsg());
        assertNull(live.fetchMsg());
        assertEquals(0, live.controlLiveData("{\"room\":5}"));
        assertEquals("[{\"room\":5}]", live.fetchLiveData());
    }

    @Test
    public void hardwareDecoderIsSupportedWhenTheDeviceListsOne() {
        // Registers a hardware-accelerated AVC decoder in the shadow codec list, so the device has
        // one to report.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hw.avc").setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        assertTrue(live.supportHardwareDecoder());
    }

    @Test
    public void playedVideoReportsReadySeekCompletionAndErrors() {
        CCPlayer player = live.createCCPlayer();
        player.setHandle(5);
        // The query's w, h and duration set the size reported as ready and the length of the
        // video, here 320x240 and 1000 ms.
        player.playVOD("http://127.0.0.1/v.mp4?w=320&h=240&duration=1000");
        idleFor(0);
        assertEquals(1, told("nativeOnVideoReady(5, 320, 240)"));
        assertEquals(1, told("nativeOnReportStat(5, {\"url\""));
        player.seekTo(400);
        player.pause();
        // Paused for 2000 ms after seeking, the position stays at 400 and the seek completes
        // exactly once.
        idleFor(2000);
        assertEquals(1, told("nativeOnSeekComplete(5)"));
        assertEquals(400, player.getCurrentPosition());
        player.resume();
        // After resuming, 600 ms covers the rest of the 1000 ms duration, so completion is told
        // once.
        idleFor(600);
        assertEquals(1, told("nativeOnVideoComplete(5)"));

        player.playVOD("http://127.0.0.1/v.mp4");
        idleFor(0);
        player.playVOD("ftp://127.0.0.1/v.mp4");
        // Together, the playVOD call without parameters and the one with an ftp scheme bring the
        // error count for handle 5 to 2.
        assertEquals(2, told("nativeOnError(5)"));
        live.destroyCCPlayer(player);
    }

    @Test
    public void restartedOrReplayedStreamIsReadyAgainAndFreeFlowIsTold() {
        CCPlayer player = live.createCCPlayer();
        player.setHandle(6);
        player.login("game", "ann", "");
        // "vbr" lists the bitrates offered, and free=1 turns on free flow for this stream.
        String url = "rtmp://127.0.0.1/live?w=640&h=360&vbr=low,high&free=1";
        player.playLive(url);
        idleFor(0);
        // Playback starts on the first entry of the list, here "low".
        assertEquals(1, told("nativeOnGetVbrList(6, low, [low, high])"));
        assertEquals(1, told("nativeOnFreeFlow(6, true)"));
        player.setVbr("high");
        idleFor(0);
        assertEquals(1, told("nativeOnGetVbrList(6, high, [low, high])"));
        player.stop();
        player.playLive(url);
        idleFor(0);
        // Three ready callbacks: the first play, the switch to "high" and the replay after stop.
        assertEquals(3, told("nativeOnVideoReady(6, 640, 360)"));
        // Free flow is told only once, not again after the switch or the replay.
        assertEquals(1, told("nativeOnFreeFlow(6, true)"));
    }

    @Test
    public void playersGoWithTheActivityAndSurviveConcurrentCreation() throws Exception {
        // One thread creates 20000 players while the test thread keeps calling onPause; the test
        // checks that no exception comes out of this concurrent use.
        Thread creator = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                live.createCCPlayer();
            }
        });
        creator.start();
        while (creator.isAlive()) {
            live.onPause(controller.get());
        }
        creator.join();

        CCPlayer player = live.createCCPlayer();
        player.setHandle(8);
        player.playVOD("http://127.0.0.1/v.mp4?w=2&h=2&duration=1000");
        idleFor(0);
        // Once the video is ready, the player holds a texture name above zero.
        assertTrue(player.getTextureName() > 0);
        controller.pause().stop().destroy();
        idleFor(2000);
        // After the activity is destroyed, the texture is released, and no completion is told even
        // though 2000 ms exceeds the 1000 ms duration.
        assertEquals(0, player.getTextureName());
        assertEquals(0, told("nativeOnVideoComplete(8)"));
    }
}
