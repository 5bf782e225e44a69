/*
 * Wraps the native recording library behind the ICCRecord interface. Most calls forward their JSON
 * or buffers straight to RecordLib, while the three LUT calls go to a LutFilterManager that is
 * created on the first ccGameRecordProcessTextureWithLut call. The only shared lifecycle state is
 * the init flag: ccGameRecordInit sets it after the native init succeeds, and ccGameRecordUnInit
 * clears it. Init enriches the caller's JSON with a generated deviceInfo block before the native
 * library sees it.
 */
package com.netease.cc;

import android.opengl.EGLContext;
import android.os.Build;

import com.netease.cc.recordlib.RecordLib;
import com.netease.cc.utils.EventCallback;

import log.Logger;
import lut.LutFilterManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CCRecord implements ICCRecord {

    private static int SDK_VERSION = 20001;
    private static int STATE_UNINITIALIZED = 0;
    private static int STATE_INITIALIZED = 1;

    private LutFilterManager lutFilterManager;

    /**
     * Atomic so concurrent callers see a consistent init flag, but the check in ccGameRecordInit
     * and the later set are two separate steps, not one compare-and-set.
     */
    private AtomicInteger state = new AtomicInteger(STATE_UNINITIALIZED);

    /**
     * Formats the 40-character SHA-1 hex of build ID, model and host as 8-4-4-4-20 groups, so the
     * result is 44 characters with four dashes; the same device yields the same id each time.
     */
    private String generateDeviceId() {
        String rawDeviceId = sha1Hex(Build.ID + Build.MODEL + Build.HOST);
        return rawDeviceId.substring(0, 8) + "-" + rawDeviceId.substring(8, 12) + "-" + rawDeviceId.substring(12, 16) + "-" + rawDeviceId.substring(16, 20) + "-" + rawDeviceId.substring(20);
    }

    @Override
    public JSONObject ccCalculateFileChecksum(String filePath) {

        // The native side returns a JSON string; on a parse failure the caller still gets an
        // object, holding only the result code -10001.
        String checksumInfo = RecordLib.CalculateFileChecksum(filePath);
        JSONObject checksumJson = null;
        try {
            checksumJson = new JSONObject(checksumInfo);
        } catch (JSONException e) {
            Logger.error("CCRecord", String.format("Failed to parse checksum info: %s", checksumInfo));
            checksumJson = new JSONObject();
            try {
                checksumJson.put("result", -10001);
            } catch (JSONException ex) {
                Logger.error("CCRecord", String.format("Failed to create checksum info JSON object: %s", ex.getMessage()));
            }
        }
        return checksumJson;
    }

    @Override
    public int ccGameRecordExecuteCommand(String jsonParam) {

        Logger.info("CCRecord", "ccGameRecordExecuteCommand- " + jsonParam);
        int ret = RecordLib.Command(jsonParam);
        return ret;
    }

    @Override
    public int ccGameRecordInit(String jsonParam, ICCRecord.CCGameRecordCallback ccGameRecordStateCallback) {
        // A repeated init is a no-op returning 0, so the callback and parameters of a second call
        // are ignored.
        if(state.get() == STATE_INITIALIZED) {
            return 0;
        }

        // The static callback is replaced before the native init runs, so it stays replaced even
        // if init then fails.
        EventCallback.gameRecordCallback = ccGameRecordStateCallback;

        try {
            int ret = 0;
            Logger.setLogLevel(1);

            String deviceId = generateDeviceId();
            JSONObject jsonDeviceInfo = new JSONObject();
            jsonDeviceInfo.put("system", "android");
            jsonDeviceInfo.put("sys_version", Build.VERSION.RELEASE);
            jsonDeviceInfo.put("device", Build.MODEL);
            jsonDeviceInfo.put("device_id", deviceId);
            jsonDeviceInfo.put("mac", "-2");
            jsonDeviceInfo.put("sdk_version", String.valueOf(SDK_VERSION));
            jsonDeviceInfo.put("sdk_build", String.valueOf(SDK_VERSION));
            jsonDeviceInfo.put("client_no", deviceId);
            // A jsonParam that is not a JSON object throws JSONException here, which the Throwable
            // catch turns into -1001.
            JSONObject jsonParamObject = new JSONObject(jsonParam);
            // Adds deviceInfo alongside the caller's own keys, overwriting any deviceInfo key the
            // caller supplied.
            jsonParamObject.put("deviceInfo", jsonDeviceInfo);

            ret = RecordLib.Init(jsonParamObject.toString());
            if (ret != 0) {
                Logger.error("CCRecord", "CCGameRecordInit Failed " + ret);
                return ret;
            }
            
            // Only a zero return from the native init marks the object initialized; any other code
            // is returned unchanged and a later init may retry.
            state.set(STATE_INITIALIZED);

            Logger.info("CCRecord", "CCGameRecordInit Success, SDK Version is " + SDK_VERSION);
            return 0;
        } catch (Throwable e) {
            Logger.error("CCRecord", e.toString());
            return -1001;
        }
    }

    @Override
    public void ccGameRecordProcessTextureWithLut(int inputTexture, int width, int height, String lutFileFullPath, EGLContext sharedEGLContext, ICCRecord.LutFilterCallback callback) {
        // Lazily created so the LUT path costs nothing unless used; the same instance is reused by
        // the update and release calls.
        if (lutFilterManager == null) {
            lutFilterManager = new LutFilterManager();
            Logger.info("CCRecord", "LutFilterManager initialized on demand");
        }

        // Delegate to the active LutFilterManager instance
        Logger.info("CCRecord", "Delegating texture processing to LutFilterManager");
        lutFilterManager.processTexture(inputTexture, width, height, lutFileFullPath, sharedEGLContext, callback);
    }

    @Override
    public void ccGameRecordUpdateTextureWithLut() {
        // Update and release do nothing but warn until a process call has created the manager.
        if (lutFilterManager == null) {
            Logger.warn("CCRecord", "LutFilterManager not initialized. Must call ccGameRecordProcessTextureWithLut first.");
            return;
        }

        // Delegate to the active LutFilterManager instance
        Logger.info("CCRecord", "Delegating texture update to LutFilterManager");
        lutFilterManager.updateTexture();
    }

    @Override
    public void ccGameRecordReleaseLutResources() {
        if (lutFilterManager == null) {
            Logger.warn("CCRecord", "LutFilterManager not initialized.");
            return;
        }

        // Delegate to the active LutFilterManager instance
        Logger.info("CCRecord", "Delegating LUT resource release to LutFilterManager");
        lutFilterManager.release();
    }

    @Override
    public void ccGameRecordPushGameVoice(ByteBuffer data, int dataLen) {
        // The short overload passes zero for bit depth, sample rate and channel count.
        RecordLib.PushGameVoice(data, dataLen, 0, 0, 0);
    }

    @Override
    public void ccGameRecordPushGameVoice(ByteBuffer data, int dataLen, int bit, int sampleRate, int channel) {
        RecordLib.PushGameVoice(data, dataLen, bit, sampleRate, channel);
    }

    @Override
    public void ccGameRecordPushGameVoice(byte[] data, int dataLen) {
        // Copies the array into a direct buffer sized to the whole array; dataLen is passed
        // through separately, so it can be smaller than data.length.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
        byteBuffer.put(data);
        this.ccGameRecordPushGameVoice(byteBuffer, dataLen);
    }

    @Override
    public void ccGameRecordPushGameVoice(byte[] data, int dataLen, int bit, int sampleRate, int channel) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
        byteBuffer.put(data);
        this.ccGameRecordPushGameVoice(byteBuffer, dataLen, bit, sampleRate, channel);
    }

    @Override
    public int ccGameRecordStartCapture(String jsonParam, RecordConfig config) {

        RecordConfig cfg = config;
        // A null config is replaced by the builder's defaults, so the native start always gets a
        // config.
        if (cfg == null) {
            Logger.info("CCRecord", "RecordConfig need by java is null, Create default config");
            cfg = new RecordConfig.Builder().build();
        }

        return RecordLib.StartCapture(jsonParam, cfg);
    }

    @Override
    public int ccGameRecordStartRecord(String jsonParam) {

        Logger.info("CCRecord", "ccGameRecordStartRecord: jsonParam:" + jsonParam);
        int ret = RecordLib.StartRecord(jsonParam);
        return ret;
    }

    @Override
    public void ccGameRecordStop(Constants.GameRecordType type) {

        // The enum is passed to native code as its integer value.
        RecordLib.StopRecord(type.getValue());
    }

    @Override
    public void ccGameRecordUnInit() {
        // Releases LUT resources but keeps the manager, so a later process call reuses the same
        // instance.
        if (lutFilterManager != null) {
            lutFilterManager.release();
        }
        // The flag is cleared before the native teardown, allowing a fresh ccGameRecordInit
        // afterwards.
        state.set(STATE_UNINITIALIZED);
        RecordLib.UnInitRecord();
        Logger.info("CCRecord", "ccGameRecordUnInit Success");
    }

    public int getVersion() {
        return SDK_VERSION;
    }

    /**
     * Hex-encodes each digest byte as two lowercase digits with %02x, so 20 bytes become 40
     * characters; returns null only if SHA-1 is unavailable.
     */
    private String sha1Hex(String msg) {
        try {
            // 获取sha-1实例
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            // 执行消息摘要
            byte[] digest = messageDigest.digest(msg.getBytes());
            // 字节数组转换为 十六进制 数
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digest) {
                String shaHex = String.format("%02x", b);
                stringBuilder.append(shaHex);
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
