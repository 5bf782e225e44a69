/*
 * Holds the downloader's process-wide settings: a ClientOptions record per category in optionsMap
 * (speed limit, response cache, notification switch, temp-dir flag), plus static global switches
 * for mode, HTTP/2, HTTP/3 and background keep-alive. init must run first, because it creates
 * optionsMap with a "default" entry and picks the default cache folder. set reads a JSON object.
 * It applies its "appendoptions" part to the "append" category and its "options" part to the named
 * category, and pushes changes to XyVodPlugin, Worker, HttpDnsModel2, DaemonUtil and JvmRetryUtil
 * along the way. Readers query values by category and consume the cacheChanged and protocolChanged
 * flags to learn what set altered.
 */
package com.dev.downloader.model;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.constant.Version;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.JvmRetryUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import com.netease.ntunisdk.kas.DaemonUtil;
import okhttp3.Cache;
import okhttp3.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局设置
 */
public class GlobalOptions {

    private final static String TAG = "GlobalOptions";
    /**
     * Smallest non-zero netlimit accepted; setClientOptions turns any smaller non-zero value into
     * 0.
     */
    private final static int MIN_NETLIMIT = 512 * 1024;
    /**
     * Marker file in the external files dir; if it exists when init runs, HTTP/2 starts disabled.
     */
    private static final String H2CloseFileName = "orbit_h2_close";
    /**
     * value is the lowercase string matched against the JSON "mode" field; None only marks "no
     * match" and setClientOptions never assigns it to mode.
     */
    public enum Mode {
        None("none"),
        Low("low"),
        Default("default"),
        High("high"),
        Extreme("extreme"),
        ;
        public String value;

        Mode(String value) {
            this.value = value;
        }
    }
    /**
     * Global rather than per category: the "options" of any category except append can change it.
     */
    public static Mode mode = Mode.Default;

    public final static class ClientOptions {
        /**
         * 0 is the value stored when no limit or a too-small limit is given.
         */
        public int netlimit = 0;
        public boolean netLimitLogPrint = false;

        /**
         * Set when cacheInternal is replaced or dropped; getCache clears it, while isCacheChanged
         * only reads it.
         */
        public boolean cacheChanged = false;
        public Cache cacheInternal = null;

        public boolean notificationOff = false;

       /**
        * Only setUseTmpDir writes this; the JSON options never touch it.
        */
       public boolean useTmpDir;

    }
    /**
     * Created by init and grown on demand by get(category), so looking up any new name adds an
     * entry that print and get(JSONObject) then report.
     */
    public static HashMap<String,ClientOptions> optionsMap;

    private static boolean h2Enable = true;

    private static boolean h3Enable = false;

    /**
     * Raised when set flips h2Enable; isProtocolChanged returns it and clears it.
     */
    private static boolean protocolChanged = false;
    /**
     * getProtocols returns this full list while h2Enable holds and HTTP/1.1 alone otherwise.
     */
    private final static List<Protocol> quic_all = Arrays.asList(Protocol.QUIC, Protocol.HTTP_2,
            Protocol.HTTP_1_1);
    private final static List<Protocol> h1_1 = Collections.singletonList(Protocol.HTTP_1_1);
    private static String defaultCacheFolderPath = null;
    /**
     * kasImmediate is only refreshed when keep-alive is switched on, so it keeps its old value
     * after a disable.
     */
    public static boolean kasEnable = false;
    public static boolean kasImmediate = false;

    public static void init(Context context) {
        // check orbit_h2_close file exist
        File fp = new File(context.getExternalFilesDir(null), H2CloseFileName);
        // The marker only lowers h2Enable; a later set whose options lack an "h2" key sets it back
        // to true and raises protocolChanged.
        if (fp.isFile()) {
            h2Enable = false;
        }
        defaultCacheFolderPath = new File(context.getExternalCacheDir(),"orbit.response.cache").getPath();
        // Replaces any earlier map, so calling init again drops all category settings.
        optionsMap = new HashMap<>();
        optionsMap.put("default",new ClientOptions());

    }


    public static void set(String category,JSONObject options) throws JSONException {
        // appendoptions are applied first, to the fixed "append" category; the global switches
        // that follow the append return are read only from "options".
        setClientOptions("append", "appendoptions", options);
        setClientOptions(category, "options", options);
        print();
    }

    /**
     * A null or empty category means "default", and unknown names get a fresh ClientOptions, so
     * once init has run this never returns null.
     */
    private static ClientOptions get(String category){
        if(TextUtils.isEmpty(category)){
            category = "default";
        }
        if(!optionsMap.containsKey(category)){
            optionsMap.put(category,new ClientOptions());
        }
        return optionsMap.get(category);
    }

    private static void setClientOptions(String category, String tagName,
              JSONObject options) {
        JSONObject jo = options.optJSONObject(tagName);
        // A missing section leaves the category untouched and does not create it.
        if (jo == null) return;
        ClientOptions clientOptions = get(category);
        // -999 marks an absent key. Examples: 600000 is kept, 100000 is reset to 0 with a warning,
        // 0 stays 0, and any other negative value is reset like a small one.
        int netlimit = jo.optInt("netlimit", -999);
        // Applied only together with an accepted netlimit; a reset forces it to false.
        boolean netLimitLogPrint = jo.optBoolean("netlimitprint", LogUtil.forceLogopen);
        if (-999 != netlimit) {
             if (0 != netlimit && MIN_NETLIMIT > netlimit) {
                 LogUtil.w(TAG, "netlimit should not be less than " + MIN_NETLIMIT + ", but passed "
                         + netlimit + ". netlimit reset to 0 now");
                 clientOptions.netlimit = 0;
                 clientOptions.netLimitLogPrint = false;
                 // XyVodPlugin.getInstance() receives the value in the same way whichever category
                 // is being set, append included.
                 XyVodPlugin.getInstance().setNetLimit(0L);
             }else {
                 clientOptions.netlimit = netlimit;
                 clientOptions.netLimitLogPrint = netLimitLogPrint;
                 XyVodPlugin.getInstance().setNetLimit(netlimit);
             }
         }

        // Acts only when the key exists; a non-boolean value reads as true, which leaves
        // notifications on.
        if (jo.has("shownotificationbar")) {
            boolean on = jo.optBoolean("shownotificationbar", true);
            clientOptions.notificationOff = !on;
        }

        JSONObject cacheDesc = jo.optJSONObject("cache");
        if (cacheDesc != null) {
            long capacity = cacheDesc.optLong("capacity");
            // Enabled only when "enable" is true and capacity is above 0, so a missing or zero
            // capacity acts as a disable.
            boolean enable = cacheDesc.optBoolean("enable") && capacity > 0;
            boolean clean = cacheDesc.optBoolean("clean");
            // Without a "path", the folder chosen in init is used.
            File cacheFolder = new File(cacheDesc.optString("path", defaultCacheFolderPath));

            if(enable){
                changeIfNeed(clientOptions, cacheFolder, capacity, clean);
            }else{
                if(clientOptions.cacheInternal != null){
                    if(clean){
                        cleanCache(clientOptions.cacheInternal);
                    }
                    clientOptions.cacheInternal = null;
                    clientOptions.cacheChanged = true;
                }else{
                    // close 就算 cache 对象不存在 clean 了再说
                    if(clean){
                        // With no live Cache, a throwaway Cache of size 1 is opened on the folder
                        // just to evict its entries, then closed.
                        Cache tmpCache = new Cache(cacheFolder,1L);
                        cleanCache(tmpCache);
                        try {
                            tmpCache.close();
                        } catch (IOException e) {
                            LogUtil.w(TAG, "cache.close: " + e);
                        }
                    }
                }
                // 能走到这都说明 cache 对象不存在
            }
        }
         // The append category only takes netlimit, notification and cache settings; everything
         // below is global.
         if ("append".equalsIgnoreCase(category)) {
            return;
        }

        // Locale.US keeps lowercasing independent of the device locale. An unknown string leaves
        // mode unchanged; a known one is stored and passed to Worker.changeMode.
        String modeStr = jo.optString("mode").toLowerCase(Locale.US);
        if (!TextUtils.isEmpty(modeStr)) {
            Mode tmpMode = Mode.None;
            for (Mode tm : Mode.values()) {
                if (TextUtils.equals(tm.value, modeStr)) tmpMode = tm;
            }
            if (Mode.None != tmpMode) {
                mode = tmpMode;
                Worker.changeMode(mode);
            }
        }

        // An absent "h2" means true, so every options object without it re-enables HTTP/2.
        boolean newH2Enable = jo.optBoolean("h2",true);
        if (newH2Enable != h2Enable) {
            protocolChanged = true;
        }
        h2Enable = newH2Enable;

        // h3 falls back to false whenever the key is absent, and no change flag is raised for it.
        boolean newH3Enable = jo.optBoolean("h3", false);
        h3Enable = newH3Enable;

        JSONObject jsonResolve = jo.optJSONObject("resolve");
        if (jsonResolve != null) {
            Iterator<String> iterator = jsonResolve.keys();
            while (iterator.hasNext()) {
                String domain = iterator.next();
                // Each domain key maps to one address string, handed over as a one-element array.
                HttpDnsModel2.update(domain, new String[]{jsonResolve.optString(domain)});
            }
        }

        // background alive
        if (jo.has("backgroundalive")) {
            //daemon
            boolean newEnable = jo.optBoolean("backgroundalive");
            // Acts only on a change, so repeating the same value triggers no new DaemonUtil.init.
            if (kasEnable != newEnable) {
                kasEnable = newEnable;
                if (kasEnable) {
                    kasImmediate = jo.optBoolean("backgroundalive_immediate");
                     boolean initResult;
                     try {
                        if (kasImmediate) {
                            // The immediate variant passes 1 as an extra argument. If either init
                            // returns false or throws, keep-alive is switched back off.
                            initResult = DaemonUtil.init(ContextRef.getInstance(null).get(),1);
                        } else {
                            initResult = DaemonUtil.init(ContextRef.getInstance(null).get());
                        }
                    } catch (Throwable t) {
                         initResult = false;
                        LogUtil.e(TAG, "DaemonUtil.init failed: " + t.getMessage());
                    }
                     //不能够初始化 直接sdk 关闭
                     if (!initResult) {
                        kasEnable = false;
                        LogUtil.e(TAG, "kas disabled");
                     } else {
                        Worker.getClientInstance().sendEmptyMessage(DownloadManager.MSG_DAEMON_ENABLED);
                     }
                } else {
                    DaemonUtil.disable();
                }
            }
        }
        // The idle timeout applies only while keep-alive runs in non-immediate mode; 0 or a
        // negative value is logged and not applied.
        if (kasEnable && !kasImmediate) {
            if (jo.has("backgroundalive_idle_timeout")) {
                int timeout = jo.optInt("backgroundalive_idle_timeout");
                if (timeout > 0) {
                    DaemonUtil.setIdleTimeout(timeout);
                } else {
                    LogUtil.i(TAG, "backgroundalive idle timeout disabled (value=" + timeout + ")");
                }
            }
        }

        // Each jvm field overwrites the JvmRetryUtil value only when it is positive; a zero,
        // absent or negative value keeps the old one.
        JSONObject j = jo.optJSONObject("jvm");
        if (j != null) {
            long timeout = j.optLong("timeout");
            if (timeout > 0) {
                JvmRetryUtil.getInstance().timeout = timeout;
            }
            int ratio = j.optInt("ratio");
            if (ratio > 0) {
                JvmRetryUtil.getInstance().ratio = (short) ratio;
            }
            long left = j.optLong("left");
            if (left > 0) {
                JvmRetryUtil.getInstance().leftBytes = left;
            }
        }
    }

    /**
     * 校验是否需要更新
     */
    private static void changeIfNeed(GlobalOptions.ClientOptions dest, File cacheFolder, long capacity, boolean clean) {
        // A clean request evicts the current cache first, even when that cache is about to be
        // replaced.
        if(clean) {
            if(dest.cacheInternal != null){
                cleanCache(dest.cacheInternal);
            }
        }
        // Example: an existing 100 MB cache on the same folder with a request for 200 MB gives a
        // new Cache and sets cacheChanged. The same folder (compared ignoring case) and the same
        // size keep the object and leave cacheChanged as it was.
        if (dest.cacheInternal == null
                || !dest.cacheInternal.directory().getPath().equalsIgnoreCase(cacheFolder.getPath())
                || dest.cacheInternal.maxSize() != capacity) {
            dest.cacheInternal = new Cache(cacheFolder, capacity);
            // Cleaning the new Cache too means a replacement on the same folder starts empty.
            if(clean){
                cleanCache(dest.cacheInternal);
            }
            dest.cacheChanged = true;
        }
    }

    /**
     * Accepts null; evict errors are logged, not thrown.
     */
    private static void cleanCache(Cache cacheDesc) {
        if (null != cacheDesc) {
            try {
                cacheDesc.evictAll();
            } catch (IOException e) {
                LogUtil.w(TAG, "cache.evict: " + e);
            }
        }
    }

    /**
     * Fills a status object of fixed shape; does nothing on null.
     */
    public static void get(JSONObject ret) throws JSONException {
        if (ret == null) return;
        ret.putOpt("filename", "__DOWNLOAD_OPTIONS__");
        ret.putOpt("filepath", "__DOWNLOAD_OPTIONS__");
        ret.putOpt("type", "global");
        ret.putOpt("code", 0);
        ret.putOpt("version", Version.value);
        ret.putOpt("error", "");

        // Default values go under "options"; mode is global and is reported only there.
        ClientOptions defOptions = get("default");
        JSONObject options = new JSONObject();
        options.putOpt("netlimit", defOptions.netlimit);
        options.putOpt("mode", mode.value);
        ret.putOpt("options", options);

        for(Map.Entry<String,ClientOptions> entry:optionsMap.entrySet()){
            String key = entry.getKey();
            if(Untitles.equalsIgnoreCase(key,"default"))continue;
            ClientOptions co = entry.getValue();
            JSONObject jo = new JSONObject();
            jo.putOpt("netlimit", co.netlimit);
            // Other categories use their key plus "options", so append becomes "appendoptions",
            // matching the names set reads; only netlimit is reported for them.
            ret.putOpt(key+"options", jo);
        }
    }

    private static void print(String tag,ClientOptions clientOptions){
        String detailInfo = tag+"{netlimit: " + clientOptions.netlimit + ", cache: " + cache2String(clientOptions) + "}";
        // Categories with an active limit are logged at warn level, the rest at info level.
        if (clientOptions.netlimit > 0) {
            LogUtil.w(TAG, detailInfo);
        } else {
            LogUtil.i(TAG, detailInfo);
        }
    }

    public static void print() {
        for(Map.Entry<String,ClientOptions> entry:optionsMap.entrySet()){
            String key = entry.getKey();
            ClientOptions co = entry.getValue();
            print(key,co);
        }
        LogUtil.i(TAG, "mode: " + mode + ", h2: " + h2Enable + ", version: " + Version.value
                + ", backgroundalive: " + kasEnable + ", backgroundalive immediate: " + kasImmediate);
        LogUtil.i(TAG, "UA: " + Version.UA);
    }

    public static List<Protocol> getProtocols() {
        return h2Enable ? quic_all : h1_1;
    }

    public static boolean isH3Enable() {
        return h3Enable;
    }

    /**
     * The format is "false##" without a cache, else "true#<maxSize>#<directory>", e.g.
     * "true#1048576#/some/dir"; looking up by category may create that category.
     */
    public static String cache2String(String category){
        ClientOptions clientOptions = get(category);
        if (clientOptions.cacheInternal == null) return "false##";
        return "true#" + clientOptions.cacheInternal.maxSize() + "#" + clientOptions.cacheInternal.directory();
    }

    public static String cache2String(ClientOptions source) {
        if (source.cacheInternal == null) return "false##";
        return "true#" + source.cacheInternal.maxSize() + "#" + source.cacheInternal.directory();
        
    }
    /**
     * Reading the cache consumes the change flag, so callers must check isCacheChanged before this
     * call.
     */
    public static Cache getCache(String category) {
        ClientOptions clientOptions = get(category);
        clientOptions.cacheChanged = false;
        return clientOptions.cacheInternal;
    }

    public static boolean isNotificationOff(String category) {
        ClientOptions clientOptions = get(category);
        return clientOptions.notificationOff;
    }

    /**
     * Read-and-clear: after a flip, only the first caller sees true.
     */
    public static boolean isProtocolChanged() {
        boolean tmp = protocolChanged;
        protocolChanged = false;
        return tmp;
    }

    public static boolean isCacheChanged(String category) {
        ClientOptions clientOptions = get(category);
        boolean changed = clientOptions.cacheChanged;
        return changed;
    }

    /**
     * Returns 0 for a category never set.
     */
    public static int getNetLimit(String category) {
        ClientOptions clientOptions = get(category);
        int netlimit = clientOptions.netlimit;
        return netlimit;
    }

    public static boolean shouldPrintNetLimitLog(String category) {
        ClientOptions clientOptions = get(category);
        boolean netLimitLogPrint = clientOptions.netLimitLogPrint;
        return netLimitLogPrint;
    }

    public static void setUseTmpDir(String category, boolean enable) {
        ClientOptions clientOptions = get(category);
        clientOptions.useTmpDir = enable;
    }

    public static boolean useTmpDir(String category) {
        ClientOptions clientOptions = get(category);
        return clientOptions.useTmpDir;
    }
}
