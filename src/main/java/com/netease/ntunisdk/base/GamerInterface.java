package com.netease.ntunisdk.base;

/**
 * The game's SDK object (SdkMgr.getInst()): the shared props and features, and the calls that the
 * SDK manager routes to the channels.
 */
public interface GamerInterface {
    /** The login channel's name ("" when no listed channel logs in). */
    String getChannel();

    String getPropStr(String key);

    String getPropStr(String key, String def);

    int getPropInt(String key, int def);

    void setPropStr(String key, String value);

    String getPlatform();

    String getAppChannel();

    /** The SDK version of the named channel, or the base version for a name that is not started. */
    String getSDKVersion(String channel);

    boolean hasFeature(String key);

    String getUdid();

    /** Hands the game's call to the channel it names, to every channel if it names none, or to a module. */
    void ntExtendFunc(String json);

    /** Hands a share to the channel that claims its share channel, else to the login channel. */
    void ntShare(ShareInfo shareInfo);

    boolean ntHasPlatform(String platform);

    /** callerThread 1: the listener is called on the main thread; else on the thread that reports. */
    void setShareListener(OnShareListener listener, int callerThread);

    /** Sends a data report to prop UNISDK_DRPF_URL. */
    void DRPF(String json);
}
