/*
 * Collects facts about the Android device and caches each one as a string under a DEVICE_INFO_*
 * key. The facts are build fields, memory and storage sizes, screen metrics, a root marker, sensor
 * and NFC support, ABI lists, CPU architecture and frequencies, and GL strings. Values sit in an
 * in-memory ConcurrentHashMap backed by a SharedPreferences file, so a fact written on one launch
 * is read back from disk on the next. initDeviceInfosAsync fills the cache once on a background
 * thread, while the public getters and get(category) read the cache first and compute a missing
 * value inline; ensureContext must have run before disk caching and sensor lookups take effect.
 * The string unknow marks a failed value: the per-item getters read through a helper that treats
 * it as absent and compute again, while get() hands it back as stored.
 */
package com.netease.ntunisdk.modules.deviceinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * 设备信息采集中心（双层缓存版）。
 *
 * <h3>设计原则</h3>
 * <ol>
 *   <li><b>双层缓存</b>：L1 {@link ConcurrentHashMap} 进程内读写；L2 {@link SharedPreferences}
 *       落盘。每次写入同时写 L1 与 L2；L1 未命中时按 key 从 L2 读取并回填 L1。</li>
 *   <li><b>即时结果</b>：{@link #initDeviceInfosAsync} / 各 {@code getXxx} 在采集完成前
 *       可能返回缓存旧值或 {@code "unknow"}；访问 {@link #get(String)} 时对非重项 category
 *       进行 keyed-lazy 兜底单项采集，结果回填双层缓存。</li>
 *   <li><b>catch 全中止</b>：任意单项采集失败不影响其他项；返回 {@code "unknow"}。</li>
 * </ol>
 *
 * <h3>线程安全</h3>
 * <ul>
 *   <li>L1 {@link ConcurrentHashMap}：get/put 无锁。</li>
 *   <li>L2 通过 {@code apply()} 写入。</li>
 *   <li>采集主流程在 {@code GetDeviceInfoThread} 后台线程运行；
 *       同时允许主线程通过 {@link #get} keyed-lazy 触发首次单次采集。</li>
 * </ul>
 */
public final class DeviceInfoDataCenter {

    private static final String TAG = "DeviceInfoDataCenter";

    /**
     * Marker for a value that could not be read. putCached writes it in place of any empty value,
     * and getStringCacheInfo turns it back into null, so a getter that finds it in the cache
     * computes again, while get() returns it unchanged.
     */
    private static final String UNKNOW = "unknow";
    /**
     * Root of the per-core sysfs tree: CPU_FILTER counts its cpuN entries, and the frequency
     * readers open cpuN/cpufreq/cpuinfo_min_freq and cpuinfo_max_freq beneath it.
     */
    private static final String SYM_DEVICES_SYSTEM_CPU = "/sys/devices/system/cpu/";
    /**
     * getArchType reads this property with an empty default and checks only its length, so any
     * non-empty value yields 64 without the cpuinfo or libc checks.
     */
    private static final String CPU_ARCHITECTURE_KEY_64 = "ro.product.cpu.abilist64";
    private static final String CPU_ARCHITECTURE_TYPE_64 = "64";
    private static final String CPU_ARCHITECTURE_TYPE_32 = "32";
    /**
     * getTotalMemory reads just the first line of this file and takes its second
     * whitespace-separated field as a kB count.
     */
    private static final String PROC_MEM_INFO_PATH = "/proc/meminfo";
    /**
     * isCPUInfo64 looks only at the first line of this file, lowercased, for the text arch64.
     */
    private static final String PROC_CPU_INFO_PATH = "/proc/cpuinfo";
    /**
     * isRooted reports true exactly when a file exists at this one path; no other location is
     * checked.
     */
    private static final String SYSTEM_BIN_SU = "/system/bin/su";
    /**
     * isLibc64 probes this path first and then SYSTEM_LIB_C_PATH_64, returning true as soon as
     * either header reports the 64-bit class.
     */
    private static final String SYSTEM_LIB_C_PATH = "/system/lib/libc.so";
    private static final String SYSTEM_LIB_C_PATH_64 = "/system/lib64/libc.so";
    /**
     * In the 16-byte identification array at the start of an ELF file, byte 4 holds the file
     * class, where 1 means 32-bit and 2 means 64-bit; isLibc64 compares that byte with ELFCLASS64.
     */
    private static final int EI_CLASS = 4;
    private static final int ELFCLASS32 = 1;
    private static final int ELFCLASS64 = 2;

    /**
     * First cache layer, keyed by DEVICE_INFO_* strings. Entries come either from putCached, which
     * swaps an empty value for unknow, or from getCached copying a value up from mL2. printDump
     * reads only this map.
     */
    private final ConcurrentHashMap<String, String> mL1 = new ConcurrentHashMap<>();
    /**
     * Maps sensor type to sensor name and is filled inside initSensorsInfo while holding this
     * object's lock. Only the key set is used: isSupportSensor asks containsKey when a sensor key
     * is still uncached.
     */
    private final HashMap<Integer, String> mSensorsInfoMap = new HashMap<>();

    /**
     * Set once by ensureContext, to the application context when one exists. collectOnDemand and
     * isSupportSensor read it, so they see no context until ensureContext or initDeviceInfosAsync
     * has run.
     */
    private volatile Context mAppContext;
    /**
     * Second cache layer, the private preferences file opened in ensureContext. While it is null,
     * string writes reach only mL1, setIntCacheInfo drops its value and getIntCacheInfo returns
     * -1.
     */
    private volatile SharedPreferences mL2;
    /**
     * Set to true before the collection thread starts. A second initDeviceInfosAsync call
     * therefore returns at once, even while the first run is still going, and nothing in this
     * class starts another full run later in the process.
     */
    private volatile boolean mHasInitAll;
    /**
     * Becomes true only after initSensorsInfo has written all twenty sensor keys without an
     * exception. If the sensor query throws, it stays false and the next isSupportSensor call
     * tries again.
     */
    private volatile boolean mSensorInited;

    /**
     * Lazily created singleton, volatile so the unlocked null check in getInstance sees a fully
     * built object.
     */
    private static volatile DeviceInfoDataCenter sInstance;

    /**
     * Double-checked creation. The private constructor does nothing, so the instance caches only
     * in memory until ensureContext or initDeviceInfosAsync hands it a context and preferences.
     */
    public static DeviceInfoDataCenter getInstance() {
        if (sInstance == null) {
            synchronized (DeviceInfoDataCenter.class) {
                if (sInstance == null) {
                    sInstance = new DeviceInfoDataCenter();
                }
            }
        }
        return sInstance;
    }

    private DeviceInfoDataCenter() {}

    /** 幂等填充 context 与 L2 SharedPreferences。 */
    public void ensureContext(Context context) {
        // The first non-null context wins; later calls return here without effect, even when they
        // pass a different context.
        if (mAppContext != null) return;
        if (context == null) {
            LogModule.w(TAG, TAG + " [ensureContext] ctx is null");
            return;
        }
        synchronized (this) {
            // Checked again under the lock because two threads can both see null at the unlocked
            // check above.
            if (mAppContext != null) return;
            // Falls back to the passed context only when getApplicationContext returns null, so
            // the long-lived singleton normally keeps the application context rather than the
            // caller's component.
            Context app = context.getApplicationContext();
            if (app != null) context = app;
            mAppContext = context;
            // This file outlives the process. Every value put here, including unknow and snapshots
            // such as free memory, is returned by getCached on later launches until something
            // overwrites it.
            mL2 = context.getSharedPreferences(
                    "unisdk_deviceinfo_devicedata_file",
                    Context.MODE_PRIVATE);
        }
    }

    // ==================== 一次性异步全量采集 ====================

    /**
     * 异步后台线程一次性采集全部基础信息。轻项 → 中项 → 重项。
     * 已 init 则直接跳过；失败项记 {@code "unknow"}。
     *
     * <p>模拟器早检：识别为模拟器时跳过 ABI 采集与 GL 兜底采集。
     * <p>GL 类关键值缺失时主动 {@link #initGPUInfo}。
     */
    public void initDeviceInfosAsync(final Context context) {
        LogModule.i(TAG, TAG + " [initDeviceInfosAsync] start");
        // A null context returns before mHasInitAll is set, so a later call with a real context
        // can still start the run.
        if (context == null) {
            LogModule.w(TAG, TAG + " [initDeviceInfosAsync] param error, context is null");
            return;
        }
        if (mHasInitAll) {
            LogModule.i(TAG, TAG + " [initDeviceInfosAsync] already init, skip");
            return;
        }
        // ensureContext runs before the flag is set and before the thread starts, so every
        // collector's putCached already reaches the preferences file.
        synchronized (this) {
            if (mHasInitAll) return;
            ensureContext(context);
            mHasInitAll = true;
        }
        // The thread gets the caller's context, not the application context kept by ensureContext.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                LogModule.i(TAG, TAG + " [initDeviceInfosAsync] thread start");
                // Emulator detection runs first because its result gates two later steps: ABI
                // collection and the GL fallback are both skipped when it returns true.
                boolean isEmulator = detectEmulatorSafely(context);
                putCached("DEVICE_INFO_IS_EMULATOR", String.valueOf(isEmulator));
                // Each collect call stores its own result and catches its own failure, so one item
                // that throws does not stop the items or groups after it.
                collectLight();
                collectMedium(context);
                // ABI keys are collected only on non-emulators at API 21 or later. Otherwise they
                // stay uncached here, and get() can still compute them on demand later.
                if (!isEmulator && getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                    collectABIs();
                }
                // collectHeavy stores the GL keys from getters that only read the cache, so on a
                // first launch they are written as unknow. isGLMissing then sends the run into
                // initGPUInfo, which replaces them with the real strings.
                collectHeavy(context);
                if (!isEmulator && isGLMissing()) {
                    LogModule.w(TAG, TAG + " [initDeviceInfosAsync] gl info missing, try initGPUInfo");
                    // Wrapped in a Throwable catch because initGPUInfo's own catch handles only
                    // Exception, and an Error from the EGL or GL calls would otherwise end the
                    // thread before the dump.
                    try {
                        initGPUInfo(context);
                    } catch (Throwable e) {
                        LogModule.w(TAG, TAG + " [initDeviceInfosAsync] initGPUInfo Exception=" + e.toString());
                    }
                }
                long endTime = System.currentTimeMillis();
                // The dump lists what mL1 holds at this moment, together with the elapsed
                // milliseconds for the whole run.
                printDump(endTime - startTime);
            }
        }, "GetDeviceInfoThread").start();
    }

    /**
     * True when any of the three GL strings is absent, because the getters map both a missing
     * entry and a stored unknow to unknow. For example, a cached renderer with no cached version
     * still returns true.
     */
    private boolean isGLMissing() {
        String r = getGlRenderer();
        String v = getGlVendor();
        String ver = getGlVersion();
        return UNKNOW.equals(r) || UNKNOW.equals(v) || UNKNOW.equals(ver);
    }

    /** 把一项采集任务包成 try/catch 包裹，失败写 unknow 不阻塞。 */
    private void collect(String key, Collector c) {
        // The collector's string is cached as returned, and putCached turns an empty or null
        // result into unknow. Catching Throwable rather than Exception also keeps Errors from
        // stopping the run.
        try {
            putCached(key, c.call());
        } catch (Throwable e) {
            LogModule.w(TAG, TAG + " [collect] key=" + key + " Exception=" + e.toString());
            putCached(key, UNKNOW);
        }
    }

    /**
     * Items here read Build fields or one system property. Most of these getters already cache
     * what they find, so collect writes the same key a second time. RELEASE and SDK_INT have no
     * caching getter, so this write is their only one.
     */
    private void collectLight() {
        collect("DEVICE_INFO_MANUFACTURER", new Collector() {
            @Override public String call() { return getManufacturer(); }
        });
        collect("DEVICE_INFO_MODEL", new Collector() {
            @Override public String call() { return getModel(); }
        });
        collect("DEVICE_INFO_RELEASE", new Collector() {
            @Override public String call() { return getAndroidRelease(); }
        });
        // Stored as a decimal string, for example 33, even though getSdkInt itself reads Build
        // directly on every call.
        collect("DEVICE_INFO_SDK_INT", new Collector() {
            @Override public String call() { return String.valueOf(getSdkInt()); }
        });
        collect("DEVICE_INFO_FINGERPRINT", new Collector() {
            @Override public String call() { return getFingerprint(); }
        });
        // Calls getFingerprint again, which by now returns the value cached just above, and cuts
        // the build id out of it.
        collect("DEVICE_INFO_ROM_VERSION", new Collector() {
            @Override public String call() { return getRomVersion(getFingerprint()); }
        });
        collect("DEVICE_INFO_BOARD", new Collector() {
            @Override public String call() { return getBoard(); }
        });
        collect("DEVICE_INFO_RO_BOARD_PLATFORM", new Collector() {
            @Override public String call() { return getRoBoardPlatform(); }
        });
        collect("DEVICE_INFO_HARDWARE", new Collector() {
            @Override public String call() { return getHardware(); }
        });
    }

    /**
     * Uses the thread's context for screen and feature lookups. Free memory and available storage
     * come from getters that never read the cache, so each run replaces the previous launch's
     * numbers with a fresh snapshot.
     */
    private void collectMedium(final Context context) {
        collect("DEVICE_INFO_TOTAL_MEMORY", new Collector() {
            @Override public String call() { return getTotalMemory(); }
        });
        // getFreeMem returns -1 when it cannot get a positive reading, and that is stored as the
        // string -1 rather than unknow.
        collect("DEVICE_INFO_FREE_MEMORY", new Collector() {
            @Override public String call() { return String.valueOf(getFreeMem(context)); }
        });
        collect("DEVICE_INFO_TOTAL_INTERNAL_MEMORY", new Collector() {
            @Override public String call() { return getTotalInternalMemorySize(); }
        });
        // Stored as the double's string, for example 23.5 for 23.5 GiB, or -1.0 below API 18.
        collect("DEVICE_INFO_AVAILABLE_INTERNAL_MEMORY", new Collector() {
            @Override public String call() { return String.valueOf(getAvailableInternalMemorySize()); }
        });
        collect("DEVICE_INFO_SCREEN_RESOLUTION", new Collector() {
            @Override public String call() { return getScreenResolution(context); }
        });
        collect("DEVICE_INFO_SCREEN_INCH", new Collector() {
            @Override public String call() { return getScreenInch(context); }
        });
        collect("DEVICE_INFO_SCREEN_DPI", new Collector() {
            @Override public String call() { return String.valueOf(getScreenDpi(context)); }
        });
        collect("DEVICE_INFO_SCREEN_PIXEL", new Collector() {
            @Override public String call() { return getScreenPixel(context); }
        });
        collect("DEVICE_INFO_XDPI_YDPI", new Collector() {
            @Override public String call() { return getXdpi_Ydpi(context); }
        });
        collect("DEVICE_INFO_IS_ROOT", new Collector() {
            @Override public String call() { return isRooted(); }
        });
        // The first sensor item runs initSensorsInfo, which caches all twenty sensor keys in one
        // pass using mAppContext. The remaining sensor items then find their keys already cached.
        collect("DEVICE_INFO_IS_SUPPORT_ACCELEROMETER", new Collector() {
            @Override public String call() { return isSupportAccelerometer(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD", new Collector() {
            @Override public String call() { return isSupportMagneticField(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_ORIENTATION", new Collector() {
            @Override public String call() { return isSupportOrientation(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_GYROSCOPE", new Collector() {
            @Override public String call() { return isSupportGyroscope(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_LIGHT", new Collector() {
            @Override public String call() { return isSupportLight(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_PRESSURE", new Collector() {
            @Override public String call() { return isSupportPressure(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_PROXIMITY", new Collector() {
            @Override public String call() { return isSupportProximity(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_GRAVITY", new Collector() {
            @Override public String call() { return isSupportGravity(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_LINEAR_ACCELERATION", new Collector() {
            @Override public String call() { return isSupportLinearAcceleration(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_ROTATION_VECTOR", new Collector() {
            @Override public String call() { return isSupportRotationVector(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_RELATIVE_HUMIDITY", new Collector() {
            @Override public String call() { return isSupportRelativeHumidity(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_AMBIENT_TEMPERATURE", new Collector() {
            @Override public String call() { return isSupportAmbientTemperature(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD_UNCALIBRATED", new Collector() {
            @Override public String call() { return isSupportMagneticFieldUncalibrated(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_GAME_ROTATION_VECTOR", new Collector() {
            @Override public String call() { return isSupportGameRotationVector(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_GYROSCOPE_UNCALIBRATED", new Collector() {
            @Override public String call() { return isSupportGyroscopeUncalibrated(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_SIGNIFICANT_MOTION", new Collector() {
            @Override public String call() { return isSupportSignificantMotion(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_STEP_DETECTOR", new Collector() {
            @Override public String call() { return isSupportStepDetector(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_STEP_COUNTER", new Collector() {
            @Override public String call() { return isSupportStepCounter(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_GEOMAGNETIC_ROTATION_VECTOR", new Collector() {
            @Override public String call() { return isSupportGeomagneticRotationVector(); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_HEART_RATE", new Collector() {
            @Override public String call() { return isSupportHeartRate(); }
        });
        // NFC and host card emulation come from package manager feature flags and are cached as
        // true or false.
        collect("DEVICE_INFO_IS_SUPPORT_FEATURE_NFC", new Collector() {
            @Override public String call() { return isSupportNFC(context); }
        });
        collect("DEVICE_INFO_IS_SUPPORT_FEATURE_NFC_HOST_CARD_EMULATION", new Collector() {
            @Override public String call() { return isSupportHCE(context); }
        });
    }

    /**
     * Stores three space-joined lists, each with a trailing space: all supported ABIs, the 32-bit
     * ones and the 64-bit ones.
     */
    private void collectABIs() {
        collect("DEVICE_INFO_SUPPORTED_ABIS", new Collector() {
            @Override public String call() { return getSupportedAbis(); }
        });
        collect("DEVICE_INFO_SUPPORTED_32_BIT_ABIS", new Collector() {
            @Override public String call() { return getSupported32Abis(); }
        });
        collect("DEVICE_INFO_SUPPORTED_64_BIT_ABIS", new Collector() {
            @Override public String call() { return getSupported64Abis(); }
        });
    }

    private void collectHeavy(final Context context) {
        // getArchType uses the context only to return unknow when it is null. The decision itself
        // comes from a property, /proc/cpuinfo and the libc headers.
        collect("DEVICE_INFO_ARCH_TYPE", new Collector() {
            @Override public String call() { return getArchType(context); }
        });
        collect("DEVICE_INFO_CPU_TYPE", new Collector() {
            @Override public String call() { return getCPUType(); }
        });
        // Written here as a string under DEVICE_INFO_CPU_CORES_COUNT, while getNumberOfCPUCores
        // keeps its own int copy under DEVICE_INFO_CPU_CORES_COUNT_INT in the preferences file
        // only.
        collect("DEVICE_INFO_CPU_CORES_COUNT", new Collector() {
            @Override public String call() { return String.valueOf(getNumberOfCPUCores()); }
        });
        // Both frequency readers call getNumberOfCPUCores again, which by now returns the int
        // cached by the step above when preferences exist.
        collect("DEVICE_INFO_CPU_MIN_FREQ_KHZ", new Collector() {
            @Override public String call() { return getCPUMinFreqKHz(); }
        });
        collect("DEVICE_INFO_CPU_MAX_FREQ_KHZ", new Collector() {
            @Override public String call() { return getCPUMaxFreqKHz(); }
        });
        // These three only read the cache and never query GL. The value stored here is whatever
        // the cache already holds, such as strings from an earlier launch, or else unknow.
        collect("DEVICE_INFO_GL_RENDERER", new Collector() {
            @Override public String call() { return getGlRenderer(); }
        });
        collect("DEVICE_INFO_GL_VENDOR", new Collector() {
            @Override public String call() { return getGlVendor(); }
        });
        collect("DEVICE_INFO_GL_VERSION", new Collector() {
            @Override public String call() { return getGlVersion(); }
        });
    }

    /** 单项采集任务。 */
    private interface Collector { String call(); }

    // ==================== 模拟器检测 ====================

    /**
     * 委托 EmulatorDetector 检测；
     * 主动 `catch (Throwable)`，出错时按非模拟器处理。
     */
    private boolean detectEmulatorSafely(Context context) {
        // Any Throwable from the detector, errors included, makes this return false, so collection
        // carries on as for a real device.
        try {
            return EmulatorDetector.detect(context);
        } catch (Throwable e) {
            LogModule.w(TAG, TAG + " [detectEmulatorSafely] Exception=" + e.toString());
            return false;
        }
    }

    // ==================== get 风格方法（双层缓存优先，缺失时退化采集） ====================

    public String getManufacturer() {
        // Read order for this and the similar Build-field getters: cache first, then the Build
        // field, caching only a non-empty field. An empty field is therefore looked up again on
        // every call and reported as unknow.
        String value = getStringCacheInfo("DEVICE_INFO_MANUFACTURER");
        if (TextUtils.isEmpty(value)) {
            value = Build.MANUFACTURER;
            if (!TextUtils.isEmpty(value)) {
                setStringCacheInfo("DEVICE_INFO_MANUFACTURER", value);
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getModel() {
        String value = getStringCacheInfo("DEVICE_INFO_MODEL");
        if (TextUtils.isEmpty(value)) {
            value = Build.MODEL;
            if (!TextUtils.isEmpty(value)) {
                setStringCacheInfo("DEVICE_INFO_MODEL", value);
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getHardware() {
        String value = getStringCacheInfo("DEVICE_INFO_HARDWARE");
        if (TextUtils.isEmpty(value)) {
            value = Build.HARDWARE;
            if (!TextUtils.isEmpty(value)) {
                setStringCacheInfo("DEVICE_INFO_HARDWARE", value);
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getAndroidRelease() {
        // Not cached here. collectLight and get() store the result, and putCached turns an empty
        // release string into unknow.
        return Build.VERSION.RELEASE;
    }

    public String getTotalMemory() {
        LogModule.i(TAG, TAG + " [getTotalMemory] start");
        String value = getStringCacheInfo("DEVICE_INFO_TOTAL_MEMORY");
        if (TextUtils.isEmpty(value)) {
            long totalMemory = -1;
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(PROC_MEM_INFO_PATH), 8192);
                String line = br.readLine();
                if (!TextUtils.isEmpty(line)) {
                    String[] parts = line.split("\\s+");
                    if (parts != null && parts.length > 1) {
                        // For the first line MemTotal: 3809476 kB, parts[1] is 3809476, and
                        // integer division by 1024 gives 3720 MB. A count too large for int
                        // throws, is caught below and leaves -1.
                        totalMemory = Integer.valueOf(parts[1]).longValue() / 1024;
                    }
                }
            } catch (IOException e) {
                LogModule.w(TAG, TAG + " [getTotalMemory] IOException=" + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                LogModule.w(TAG, TAG + " [getTotalMemory] Exception=" + e.toString());
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        LogModule.w(TAG, TAG + " [getTotalMemory] Exception2=" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
            // -1 means the file could not be read or parsed. Nothing is cached, this call returns
            // unknow, and the next call reads the file again.
            if (-1 != totalMemory) {
                value = "" + totalMemory;
                setStringCacheInfo("DEVICE_INFO_TOTAL_MEMORY", value);
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getTotalInternalMemorySize() {
        String value = getStringCacheInfo("DEVICE_INFO_TOTAL_INTERNAL_MEMORY");
        if (TextUtils.isEmpty(value)) {
            double size = -1;
            // Below API 18 the Long variants of StatFs are not available. size then stays -1,
            // nothing is cached and unknow is returned.
            if (getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSizeLong();
                long totalSize = stat.getBlockCountLong() * blockSize;
                if (totalSize > 0) {
                    // Converts bytes to GiB as a double: 30,000,000 blocks of 4096 bytes is
                    // 122,880,000,000 bytes, stored as 114.44091796875.
                    size = totalSize / 1024D / 1024 / 1024;
                }
            }
            if (-1 != size) {
                value = "" + size;
                setStringCacheInfo("DEVICE_INFO_TOTAL_INTERNAL_MEMORY", value);
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getScreenResolution(Context context) {
        // ensureContext, initSensorsInfo and the other screen getters hold this same lock, so
        // screen reads wait for each other and for sensor setup.
        synchronized (this) {
            String value = getStringCacheInfo("DEVICE_INFO_SCREEN_RESOLUTION");
            if (TextUtils.isEmpty(value)) {
                // A null context returns an empty string, not unknow, and caches nothing.
                if (context == null) return "";
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                if (dm != null) {
                    // Width and height come from the resource display metrics, giving strings such
                    // as 1080*2340 with the width first.
                    value = dm.widthPixels + "*" + dm.heightPixels;
                }
                if (!TextUtils.isEmpty(value)) {
                    setStringCacheInfo("DEVICE_INFO_SCREEN_RESOLUTION", value);
                }
            }
            if (TextUtils.isEmpty(value)) value = "";
            return value;
        }
    }

    public String getScreenInch(Context context) {
        synchronized (this) {
            String value = getStringCacheInfo("DEVICE_INFO_SCREEN_INCH");
            if (TextUtils.isEmpty(value)) {
                if (context == null) return "";
                // -1 stays the marker for "not computed". A missing display, a zero dpi or an
                // exception leaves it in place, and then nothing is cached and an empty string is
                // returned.
                double inch = -1d;
                try {
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay();
                    if (display != null) {
                        DisplayMetrics dm = new DisplayMetrics();
                        display.getMetrics(dm);
                        Point rsize = new Point();
                        // getRealSize reports the full panel in pixels, while dm supplies the
                        // physical dots per inch used in the division.
                        display.getRealSize(rsize);
                        int widthPixels = rsize.x;
                        int heightPixels = rsize.y;
                        // Physical size is real pixels divided by per-axis dpi. 1080×2400 at 400
                        // xdpi and ydpi gives 2.7 in by 6.0 in; sqrt(7.29 + 36) = 6.58, rounded to
                        // 6.6.
                        if (widthPixels > 0 && dm.xdpi > 0 && heightPixels > 0 && dm.ydpi > 0) {
                            float heightInch = heightPixels / dm.ydpi;
                            heightInch = heightInch * heightInch;
                            float widthInch = widthPixels / dm.xdpi;
                            widthInch = widthInch * widthInch;
                            inch = formatDouble(
                                    Math.sqrt(heightInch + widthInch),
                                    1);
                        }
                    }
                } catch (Exception e) {
                    LogModule.w(TAG, TAG + " [getScreenInch] Exception=" + e.toString());
                    e.printStackTrace();
                }
                if (-1 != inch) {
                    value = "" + inch;
                    setStringCacheInfo("DEVICE_INFO_SCREEN_INCH", value);
                }
            }
            if (TextUtils.isEmpty(value)) value = "";
            return value;
        }
    }

    public String getScreenDpi(Context context) {
        synchronized (this) {
            String value = getStringCacheInfo("DEVICE_INFO_SCREEN_DPI");
            if (TextUtils.isEmpty(value)) {
                // A null context yields an empty string that is not cached. Every other path
                // caches densityDpi, for example 440.
                if (context == null) {
                    value = "";
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getMetrics(dm);
                    value = "" + dm.densityDpi;
                    setStringCacheInfo("DEVICE_INFO_SCREEN_DPI", value);
                }
            }
            return value;
        }
    }

    public String getScreenPixel(Context context) {
        // This method calls getScreenInch while holding the lock. Java monitors are reentrant, so
        // the nested synchronized block in that method does not block.
        synchronized (this) {
            String value = getStringCacheInfo("DEVICE_INFO_SCREEN_PIXEL");
            if (TextUtils.isEmpty(value)) {
                if (context == null) return "";
                int widthPixels = 0;
                int heightPixels = 0;
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                if (display != null) {
                    try {
                        DisplayMetrics dm = new DisplayMetrics();
                        display.getMetrics(dm);
                        Point rsize = new Point();
                        display.getRealSize(rsize);
                        widthPixels = rsize.x;
                        heightPixels = rsize.y;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reuses the cached diagonal when there is one. An empty string leaves inch at -1,
                // and the result is then left uncached.
                String sizeInch = getScreenInch(context);
                double inch = -1d;
                if (!TextUtils.isEmpty(sizeInch)) {
                    try {
                        inch = Double.parseDouble(sizeInch);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                double pixel = -1d;
                // Divides diagonal pixels by diagonal inches: 1080×2400 with a 6.6 inch diagonal
                // gives sqrt(1166400 + 5760000) = 2631.8, which divided by 6.6 is about 398.8. The
                // squares are int products taken before the double square root.
                if (widthPixels > 0 && heightPixels > 0 && inch > 0) {
                    pixel = Math.sqrt(
                            widthPixels * widthPixels + heightPixels * heightPixels) / inch;
                }
                if (-1 != pixel) {
                    value = "" + pixel;
                    setStringCacheInfo("DEVICE_INFO_SCREEN_PIXEL", value);
                }
            }
            if (TextUtils.isEmpty(value)) value = "";
            return value;
        }
    }

    public String getBoard() {
        String value = getStringCacheInfo("DEVICE_INFO_BOARD");
        if (TextUtils.isEmpty(value)) {
            // Unlike the other Build getters, the field is passed on even when empty.
            // setStringCacheInfo drops empty values, so the effect is the same.
            value = Build.BOARD;
            setStringCacheInfo("DEVICE_INFO_BOARD", value);
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getRoBoardPlatform() {
        String value = getStringCacheInfo("DEVICE_INFO_RO_BOARD_PLATFORM");
        if (TextUtils.isEmpty(value)) {
            try {
                // Reaches android.os.SystemProperties by reflection. An unset property comes back
                // as an empty string, which is returned as unknow and not cached, so each later
                // call asks again.
                Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method getMethod = systemPropertiesClass.getMethod("get", String.class);
                String platform = (String) getMethod.invoke(null, "ro.board.platform");
                if (platform != null) value = platform;
            } catch (Exception e) {
                LogModule.w(TAG, TAG + " [getRoBoardPlatform] Exception=" + e.toString());
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(value) && !UNKNOW.equals(value)) {
                setStringCacheInfo("DEVICE_INFO_RO_BOARD_PLATFORM", value);
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getFingerprint() {
        String value = getStringCacheInfo("DEVICE_INFO_FINGERPRINT");
        if (TextUtils.isEmpty(value)) {
            value = Build.FINGERPRINT;
            if (!TextUtils.isEmpty(value)) {
                setStringCacheInfo("DEVICE_INFO_FINGERPRINT", value);
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getWebviewInfo(Context context) {
        // Not collected by the async run. get() returns unknow for this key because it is in
        // HEAVY_KEYS, so only direct callers of this method fill it.
        String value = getStringCacheInfo("DEVICE_INFO_WEBVIEW_INFO");
        if (TextUtils.isEmpty(value)) {
            if (context == null) return UNKNOW;
            try {
                // A throwaway WebView supplies the default user agent. It is destroyed in the
                // finally even when reading the settings throws.
                WebView webView = new WebView(context);
                try {
                    value = webView.getSettings().getUserAgentString();
                } finally {
                    webView.destroy();
                }
                // setStringCacheInfo skips an empty user agent, and the method then returns
                // unknow.
                setStringCacheInfo("DEVICE_INFO_WEBVIEW_INFO", value);
            } catch (Exception e) {
                LogModule.w(TAG, TAG + " [getWebviewInfo] Exception=" + e.toString());
                e.printStackTrace();
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getXdpi_Ydpi(Context context) {
        String value = getStringCacheInfo("DEVICE_INFO_XDPI_YDPI");
        if (TextUtils.isEmpty(value)) {
            if (context == null) return UNKNOW;
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);
            // Stored as two floats joined by a slash, for example 403.411 / 403.041.
            value = metrics.xdpi + " / " + metrics.ydpi;
            setStringCacheInfo("DEVICE_INFO_XDPI_YDPI", value);
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    /**
     * Not cached, so each call asks ActivityManager again. availMem is in bytes and is cut down to
     * whole MB, so 1610612736 bytes gives 1536. A missing context, a missing service or zero
     * available memory gives -1.
     */
    public long getFreeMem(Context context) {
        long value = -1;
        if (context != null) {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                if (mi.availMem > 0) {
                    value = mi.availMem / 1024 / 1024;
                }
            }
        }
        return value;
    }

    /**
     * Not cached. The app-available blocks are turned into GiB as a double. Below API 18, or with
     * zero available space, the result is -1.
     */
    public double getAvailableInternalMemorySize() {
        double size = -1;
        if (getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            long availableSize = blockSize * availableBlocks;
            if (availableSize > 0) {
                size = availableSize / 1024D / 1024 / 1024;
            }
        }
        return size;
    }

    public String getRomVersion(String fingerprint) {
        // The fingerprint argument is used only when nothing is cached; a cached ROM version is
        // returned whatever fingerprint is passed.
        String value = getStringCacheInfo("DEVICE_INFO_ROM_VERSION");
        if (TextUtils.isEmpty(value)) {
            if (TextUtils.isEmpty(fingerprint)) return UNKNOW;
            // Takes the fifth slash-separated field up to its first colon:
            // a/b/c:11/BUILDID/12345:user/keys splits into six parts, temps[4] is 12345:user, and
            // the result is 12345. A field without a colon leaves value empty, so unknow is
            // returned and nothing is cached.
            String[] temps = fingerprint.split("/");
            if (temps != null && temps.length >= 5) {
                String text = temps[4];
                if (!TextUtils.isEmpty(text)) {
                    if (text.contains(":")) {
                        value = text.substring(0, text.indexOf(":"));
                    }
                }
            }
            if (!TextUtils.isEmpty(value)) {
                setStringCacheInfo("DEVICE_INFO_ROM_VERSION", value);
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String isRooted() {
        String value = getStringCacheInfo("DEVICE_INFO_IS_ROOT");
        if (TextUtils.isEmpty(value)) {
            boolean isRooted = false;
            try {
                File file = new File(SYSTEM_BIN_SU);
                if (file.exists()) isRooted = true;
            } catch (Exception e) {
                LogModule.w(TAG, TAG + " [isRooted] Exception=" + e.toString());
                e.printStackTrace();
            }
            // Once computed, true or false is cached and kept for later calls and launches, since
            // getStringCacheInfo falls through only on null or unknow.
            value = "" + isRooted;
            setStringCacheInfo("DEVICE_INFO_IS_ROOT", value);
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public String getArchType(final Context ctx) {
        String value = getStringCacheInfo("DEVICE_INFO_ARCH_TYPE");
        if (TextUtils.isEmpty(value)) {
            if (ctx == null) return UNKNOW;
            // The checks run in order — property, then /proc/cpuinfo, then the libc headers — and
            // stop at the first that says 64; if none does, the result is 32. With a non-null
            // context a computed value is therefore always 32 or 64 and gets cached.
            int is64CPU = getSystemProperty(CPU_ARCHITECTURE_KEY_64, "").length();
            boolean isLibc64 = false;
            boolean isCPUInfo64 = false;
            if (is64CPU > 0) {
                value = CPU_ARCHITECTURE_TYPE_64;
                LogModule.i(TAG, TAG + " [getArchType] CPU arch is 64bit");
            } else {
                isCPUInfo64 = isCPUInfo64();
                if (isCPUInfo64) {
                    value = CPU_ARCHITECTURE_TYPE_64;
                    LogModule.i(TAG, TAG + " [getArchType] CPU arch isCPUInfo64");
                } else {
                    isLibc64 = isLibc64();
                    if (isLibc64) {
                        value = CPU_ARCHITECTURE_TYPE_64;
                        LogModule.i(TAG, TAG + " [getArchType] CPU arch isLibc64");
                    } else {
                        value = CPU_ARCHITECTURE_TYPE_32;
                        LogModule.i(TAG, TAG + " [getArchType] return cpu DEFAULT 32bit!");
                    }
                }
            }
            if (!TextUtils.isEmpty(value)) {
                setStringCacheInfo("DEVICE_INFO_ARCH_TYPE", value);
            }
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    private static boolean isCPUInfo64() {
        boolean is64 = false;
        File file = new File(PROC_CPU_INFO_PATH);
        if (file.exists()) {
            FileInputStream fis = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fis), 512);
                String line = br.readLine();
                // Lowercasing lets arch64 match AArch64, so a first line such as Processor :
                // AArch64 Processor rev 4 counts as 64-bit, while an empty first line does not.
                if (!TextUtils.isEmpty(line) && line.toLowerCase(Locale.US).contains("arch64")) {
                    is64 = true;
                    LogModule.i(TAG, TAG + " [isCPUInfo64] /proc/cpuinfo contains is arch64");
                } else {
                    LogModule.i(TAG, TAG + " [isCPUInfo64] /proc/cpuinfo is not arch64");
                }
            } catch (Throwable e) {
                LogModule.w(TAG, TAG + " [isCPUInfo64] /proc/cpuinfo error = " + e.toString());
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        LogModule.w(TAG, TAG + " [isCPUInfo64] Exception = " + e.toString());
                        e.printStackTrace();
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        LogModule.w(TAG, TAG + " [isCPUInfo64] Exception2 = " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        return is64;
    }

    private static boolean isLibc64() {
        boolean is64;
        File f = new File(SYSTEM_LIB_C_PATH);
        if (f.exists()) {
            // readELFHeadrIndentArray returns either null or exactly 16 bytes, so index 4 is in
            // range here without a length check.
            byte[] e_indent = readELFHeadrIndentArray(f);
            if (e_indent != null && e_indent[EI_CLASS] == ELFCLASS64) {
                LogModule.i(TAG, TAG + " [isLibc64] /system/lib/libc.so is 64bit");
                return true;
            }
        }
        is64 = false;
        File f_64 = new File(SYSTEM_LIB_C_PATH_64);
        if (f_64.exists()) {
            byte[] e_indent = readELFHeadrIndentArray(f_64);
            if (e_indent != null && e_indent.length > EI_CLASS
                    && e_indent[EI_CLASS] == ELFCLASS64) {
                LogModule.i(TAG, TAG + " [isLibc64] /system/lib64/libc.so is 64bit");
                return true;
            }
        }
        // False when neither libc exists, when a header cannot be read in full, or when both
        // headers report a class other than 64-bit.
        return is64;
    }

    private static byte[] readELFHeadrIndentArray(File file) {
        byte[] e_ident = null;
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // 16 bytes is the size of the ELF identification array that starts every ELF file.
                byte[] indentByte = new byte[16];
                int readLength = fis.read(indentByte, 0, indentByte.length);
                // A single read that returns fewer than 16 bytes counts as failure and yields
                // null, even if the file is longer.
                if (readLength != indentByte.length) {
                    LogModule.e(TAG, TAG + " [readELFHeadrIndentArray] Error: e_indent lenght should be "
                            + indentByte.length + ", but actual is " + readLength);
                } else {
                    e_ident = indentByte;
                }
            } catch (Throwable e) {
                LogModule.w(TAG, TAG + " [readELFHeadrIndentArray] Throwable=" + e.toString());
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        LogModule.w(TAG, TAG + " [readELFHeadrIndentArray] Exception=" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        return e_ident;
    }

    public String isSupportHCE(Context context) {
        String value = getStringCacheInfo("DEVICE_INFO_IS_SUPPORT_FEATURE_NFC_HOST_CARD_EMULATION");
        if (TextUtils.isEmpty(value)) {
            if (context == null) return UNKNOW;
            // Stores the boolean as the string true or false, so a missing feature gives false
            // rather than unknow.
            value = "" + context.getPackageManager().hasSystemFeature("android.hardware.nfc.hce");
            setStringCacheInfo("DEVICE_INFO_IS_SUPPORT_FEATURE_NFC_HOST_CARD_EMULATION", value);
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String isSupportNFC(Context context) {
        String value = getStringCacheInfo("DEVICE_INFO_IS_SUPPORT_FEATURE_NFC");
        if (TextUtils.isEmpty(value)) {
            if (context == null) return UNKNOW;
            value = "" + context.getPackageManager().hasSystemFeature("android.hardware.nfc");
            setStringCacheInfo("DEVICE_INFO_IS_SUPPORT_FEATURE_NFC", value);
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    public String getSupportedAbis() {
        String combined = getStringCacheInfo("DEVICE_INFO_SUPPORTED_ABIS");
        if (TextUtils.isEmpty(combined)) {
            // Below API 21 the combined string stays null, nothing is cached and unknow is
            // returned.
            if (getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    final String[] elements = Build.SUPPORTED_ABIS;
                    StringBuilder stringBuilder = new StringBuilder();
                    if (null != elements && elements.length > 0) {
                        for (int i = 0; i < elements.length; i++) {
                            // Each ABI is followed by one space, so three ABIs give arm64-v8a
                            // armeabi-v7a armeabi with a trailing space. An empty array gives an
                            // empty string, which is not cached.
                            stringBuilder.append(elements[i]);
                            stringBuilder.append(" ");
                        }
                    }
                    combined = stringBuilder.toString();
                } catch (Exception e) {
                    LogModule.w(TAG, TAG + " [getSupportedAbis] Exception=" + e.toString());
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(combined)) {
                setStringCacheInfo("DEVICE_INFO_SUPPORTED_ABIS", combined);
            }
        }
        return TextUtils.isEmpty(combined) ? UNKNOW : combined;
    }

    public String getSupported32Abis() {
        String combined = getStringCacheInfo("DEVICE_INFO_SUPPORTED_32_BIT_ABIS");
        if (TextUtils.isEmpty(combined)) {
            if (getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    final String[] elements = Build.SUPPORTED_32_BIT_ABIS;
                    StringBuilder stringBuilder = new StringBuilder();
                    if (null != elements && elements.length > 0) {
                        for (int i = 0; i < elements.length; i++) {
                            stringBuilder.append(elements[i]);
                            stringBuilder.append(" ");
                        }
                    }
                    combined = stringBuilder.toString();
                } catch (Exception e) {
                    LogModule.w(TAG, TAG + " [getSupported32Abis] Exception=" + e.toString());
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(combined)) {
                setStringCacheInfo("DEVICE_INFO_SUPPORTED_32_BIT_ABIS", combined);
            }
        }
        return TextUtils.isEmpty(combined) ? UNKNOW : combined;
    }

    public String getSupported64Abis() {
        String combined = getStringCacheInfo("DEVICE_INFO_SUPPORTED_64_BIT_ABIS");
        if (TextUtils.isEmpty(combined)) {
            try {
                // The API check sits inside the try here, but the outcome matches the two getters
                // above. A device with no 64-bit ABIs produces an empty string, so unknow is
                // returned and the list is rebuilt on each call.
                final String[] elements = getSdkInt() >= Build.VERSION_CODES.LOLLIPOP
                        ? Build.SUPPORTED_64_BIT_ABIS : null;
                StringBuilder stringBuilder = new StringBuilder();
                if (null != elements && elements.length > 0) {
                    for (int i = 0; i < elements.length; i++) {
                        stringBuilder.append(elements[i]);
                        stringBuilder.append(" ");
                    }
                }
                combined = stringBuilder.toString();
            } catch (Exception e) {
                LogModule.w(TAG, TAG + " [getSupported64Abis] Exception=" + e.toString());
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(combined)) {
                setStringCacheInfo("DEVICE_INFO_SUPPORTED_64_BIT_ABIS", combined);
            }
        }
        return TextUtils.isEmpty(combined) ? UNKNOW : combined;
    }

    public String getCPUType() {
        String cpuType = getStringCacheInfo("DEVICE_INFO_CPU_TYPE");
        if (TextUtils.isEmpty(cpuType)) {
            // Only two answers exist: any ABI string containing x86, such as x86_64, gives x86,
            // and everything else gives arm. A missing property falls back to arm, so this value
            // is always cached.
            final String abi = getSystemProperty("ro.product.cpu.abi", "arm");
            cpuType = "x86";
            if (!abi.contains("x86")) {
                cpuType = "arm";
            }
            setStringCacheInfo("DEVICE_INFO_CPU_TYPE", cpuType);
        }
        return TextUtils.isEmpty(cpuType) ? UNKNOW : cpuType;
    }

    public int getNumberOfCPUCores() {
        // This count is cached as an int in the preferences file only, not in mL1. Without
        // preferences, every call scans the directory again.
        int cores = getIntCacheInfo("DEVICE_INFO_CPU_CORES_COUNT_INT");
        if (-1 == cores) {
            try {
                // Counts the entries that CPU_FILTER accepts, so cpu0 to cpu7 gives 8. If
                // listFiles returns null, the NullPointerException is caught and cores stays -1,
                // which is returned uncached.
                cores = new File(SYM_DEVICES_SYSTEM_CPU).listFiles(CPU_FILTER).length;
            } catch (SecurityException e) {
                LogModule.w(TAG, TAG + " [getNumberOfCPUCores] SecurityException=" + e.toString());
                e.printStackTrace();
            } catch (NullPointerException e) {
                LogModule.w(TAG, TAG + " [getNumberOfCPUCores] NullPointerException=" + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                LogModule.w(TAG, TAG + " [getNumberOfCPUCores] Exception=" + e.toString());
                e.printStackTrace();
            }
            if (-1 != cores) {
                setIntCacheInfo("DEVICE_INFO_CPU_CORES_COUNT_INT", cores);
            }
        }
        return cores;
    }

    public String getCPUMinFreqKHz() {
        String cpuMinFreq = getStringCacheInfo("DEVICE_INFO_CPU_MIN_FREQ_KHZ");
        // An unknow stored by an earlier failed read does not stick, because the cache lookup maps
        // it to empty and the files are read again.
        if (TextUtils.isEmpty(cpuMinFreq) || UNKNOW.equals(cpuMinFreq)) {
            FileInputStream fstream = null;
            int minFreq = -1;
            try {
                int numOfCpu = getNumberOfCPUCores();
                // This walks cpu0..cpu(n-1) and keeps the smallest value across cores. Per-core
                // minima of 300000 and 576000 give 300000. With a core count of -1 the loop never
                // runs and the result is unknow.
                for (int i = 0; i < numOfCpu; i++) {
                    String filename = SYM_DEVICES_SYSTEM_CPU + "cpu" + i
                            + "/cpufreq/cpuinfo_min_freq";
                    File cpuInfoMinFreqFile = new File(filename);
                    if (cpuInfoMinFreqFile.exists()) {
                        byte[] buffer = new byte[128];
                        fstream = new FileInputStream(cpuInfoMinFreqFile);
                        try {
                            fstream.read(buffer);
                            // 只取开头连续的数字部分
                            int endIndex = 0;
                            // A sysfs value such as 1804800 followed by a newline stops the scan
                            // at the newline, leaving endIndex 7 and the string 1804800. An empty
                            // or non-numeric file parses an empty string and throws
                            // NumberFormatException, which skips only that core.
                            while (endIndex < 128 && buffer[endIndex] >= 48 && buffer[endIndex] <= 57) {
                                endIndex++;
                            }
                            int freqKhz = Integer.parseInt(
                                    new String(buffer, 0, endIndex));
                            // -1 means no reading yet, so the first core's value is taken as is
                            // and later cores can only lower it.
                            if (-1 == minFreq || freqKhz < minFreq) minFreq = freqKhz;
                        } catch (NumberFormatException e) {
                            LogModule.w(TAG, TAG + " [getCPUMinFreqKHz] NumberFormatException=" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            LogModule.w(TAG, TAG + " [getCPUMinFreqKHz] Exception1=" + e.toString());
                            e.printStackTrace();
                        } finally {
                            // If close fails, the IOException escapes to the outer catch and
                            // resets minFreq to -1. That throws away the readings already taken
                            // from other cores.
                            fstream.close();
                        }
                    }
                }
            } catch (IOException e) {
                LogModule.w(TAG, TAG + " [getCPUMinFreqKHz] IOException=" + e.toString());
                e.printStackTrace();
                minFreq = -1;
            } catch (Exception e) {
                LogModule.w(TAG, TAG + " [getCPUMinFreqKHz] Exception2=" + e.toString());
                e.printStackTrace();
                minFreq = -1;
            }
            // Even a failed read is written, as unknow, so the key is present in mL1 after the
            // call, yet the next call still rereads because of the check above.
            cpuMinFreq = -1 == minFreq
                    ? UNKNOW : String.valueOf(minFreq);
            setStringCacheInfo("DEVICE_INFO_CPU_MIN_FREQ_KHZ", cpuMinFreq);
        }
        return cpuMinFreq;
    }

    public String getCPUMaxFreqKHz() {
        String cpuMaxFreq = getStringCacheInfo("DEVICE_INFO_CPU_MAX_FREQ_KHZ");
        if (TextUtils.isEmpty(cpuMaxFreq) || UNKNOW.equals(cpuMaxFreq)) {
            FileInputStream fstream = null;
            int maxFreq = -1;
            try {
                int numOfCpu = getNumberOfCPUCores();
                for (int i = 0; i < numOfCpu; i++) {
                    String filename = SYM_DEVICES_SYSTEM_CPU + "cpu" + i
                            + "/cpufreq/cpuinfo_max_freq";
                    File cpuInfoMaxFreqFile = new File(filename);
                    if (cpuInfoMaxFreqFile.exists()) {
                        byte[] buffer = new byte[128];
                        fstream = new FileInputStream(cpuInfoMaxFreqFile);
                        try {
                            fstream.read(buffer);
                            // 只取开头连续的数字部分
                            int endIndex = 0;
                            while (endIndex < 128 && buffer[endIndex] >= 48 && buffer[endIndex] <= 57) {
                                endIndex++;
                            }
                            int freqKhz = Integer.parseInt(
                                    new String(buffer, 0, endIndex));
                            // maxFreq starts at -1, so any non-negative reading replaces it; cores
                            // reading 2400000 and 1800000 give 2400000.
                            if (freqKhz > maxFreq) maxFreq = freqKhz;
                        } catch (NumberFormatException e) {
                            LogModule.w(TAG, TAG + " [getCPUMaxFreqKHz] NumberFormatException=" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            LogModule.w(TAG, TAG + " [getCPUMaxFreqKHz] Exception=" + e.toString());
                            e.printStackTrace();
                        } finally {
                            fstream.close();
                        }
                    }
                }
            } catch (IOException e) {
                LogModule.w(TAG, TAG + " [getCPUMaxFreqKHz] IOException=" + e.toString());
                e.printStackTrace();
                maxFreq = -1;
            } catch (Exception e) {
                LogModule.w(TAG, TAG + " [getCPUMaxFreqKHz] Exception2=" + e.toString());
                e.printStackTrace();
                maxFreq = -1;
            }
            cpuMaxFreq = -1 == maxFreq
                    ? UNKNOW : String.valueOf(maxFreq);
            setStringCacheInfo("DEVICE_INFO_CPU_MAX_FREQ_KHZ", cpuMaxFreq);
        }
        return cpuMaxFreq;
    }

    // ==================== 传感器支持检测 ====================

    public String isSupportAccelerometer() {
        // This wrapper and each one below pass one Sensor type constant with its own cache key to
        // isSupportSensor, and return true, false or a previously cached string.
        return isSupportSensor(Sensor.TYPE_ACCELEROMETER, "DEVICE_INFO_IS_SUPPORT_ACCELEROMETER");
    }

    public String isSupportMagneticField() {
        return isSupportSensor(Sensor.TYPE_MAGNETIC_FIELD, "DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD");
    }

    public String isSupportOrientation() {
        return isSupportSensor(Sensor.TYPE_ORIENTATION, "DEVICE_INFO_IS_SUPPORT_ORIENTATION");
    }

    public String isSupportGyroscope() {
        return isSupportSensor(Sensor.TYPE_GYROSCOPE, "DEVICE_INFO_IS_SUPPORT_GYROSCOPE");
    }

    public String isSupportLight() {
        return isSupportSensor(Sensor.TYPE_LIGHT, "DEVICE_INFO_IS_SUPPORT_LIGHT");
    }

    public String isSupportPressure() {
        return isSupportSensor(Sensor.TYPE_PRESSURE, "DEVICE_INFO_IS_SUPPORT_PRESSURE");
    }

    public String isSupportProximity() {
        return isSupportSensor(Sensor.TYPE_PROXIMITY, "DEVICE_INFO_IS_SUPPORT_PROXIMITY");
    }

    public String isSupportGravity() {
        return isSupportSensor(Sensor.TYPE_GRAVITY, "DEVICE_INFO_IS_SUPPORT_GRAVITY");
    }

    public String isSupportLinearAcceleration() {
        return isSupportSensor(Sensor.TYPE_LINEAR_ACCELERATION,
                "DEVICE_INFO_IS_SUPPORT_LINEAR_ACCELERATION");
    }

    public String isSupportRotationVector() {
        return isSupportSensor(Sensor.TYPE_ROTATION_VECTOR,
                "DEVICE_INFO_IS_SUPPORT_ROTATION_VECTOR");
    }

    public String isSupportRelativeHumidity() {
        return isSupportSensor(Sensor.TYPE_RELATIVE_HUMIDITY,
                "DEVICE_INFO_IS_SUPPORT_RELATIVE_HUMIDITY");
    }

    public String isSupportAmbientTemperature() {
        return isSupportSensor(Sensor.TYPE_AMBIENT_TEMPERATURE,
                "DEVICE_INFO_IS_SUPPORT_AMBIENT_TEMPERATURE");
    }

    public String isSupportMagneticFieldUncalibrated() {
        return isSupportSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
                "DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD_UNCALIBRATED");
    }

    public String isSupportGameRotationVector() {
        return isSupportSensor(Sensor.TYPE_GAME_ROTATION_VECTOR,
                "DEVICE_INFO_IS_SUPPORT_GAME_ROTATION_VECTOR");
    }

    public String isSupportGyroscopeUncalibrated() {
        return isSupportSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
                "DEVICE_INFO_IS_SUPPORT_GYROSCOPE_UNCALIBRATED");
    }

    public String isSupportSignificantMotion() {
        return isSupportSensor(Sensor.TYPE_SIGNIFICANT_MOTION,
                "DEVICE_INFO_IS_SUPPORT_SIGNIFICANT_MOTION");
    }

    public String isSupportStepDetector() {
        return isSupportSensor(Sensor.TYPE_STEP_DETECTOR,
                "DEVICE_INFO_IS_SUPPORT_STEP_DETECTOR");
    }

    public String isSupportStepCounter() {
        return isSupportSensor(Sensor.TYPE_STEP_COUNTER,
                "DEVICE_INFO_IS_SUPPORT_STEP_COUNTER");
    }

    public String isSupportGeomagneticRotationVector() {
        return isSupportSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
                "DEVICE_INFO_IS_SUPPORT_GEOMAGNETIC_ROTATION_VECTOR");
    }

    public String isSupportHeartRate() {
        return isSupportSensor(Sensor.TYPE_HEART_RATE,
                "DEVICE_INFO_IS_SUPPORT_HEART_RATE");
    }

    /** 公共 sensor 检查：按 mSensorsInfoMap 判断该类型是否存在，结果写入缓存。 */
    private String isSupportSensor(int sensorType, String key) {
        // initSensorsInfo caches every sensor key once per process (it needs ensureContext first).
        // Without a context the answer comes from mSensorsInfoMap and is cached on first read.
        initSensorsInfo(mAppContext);
        String value = getStringCacheInfo(key);
        if (TextUtils.isEmpty(value)) {
            // Used when initSensorsInfo has not cached this key. With no context that method never
            // fills the map, so this stores false, which stays until a later scan with a context
            // overwrites it.
            value = "" + mSensorsInfoMap.containsKey(sensorType);
            setStringCacheInfo(key, value);
        }
        return TextUtils.isEmpty(value) ? UNKNOW : value;
    }

    private void initSensorsInfo(Context context) {
        // Without a context this returns before trying and leaves mSensorInited false, so a later
        // call with a context can still run the scan.
        if (mSensorInited || context == null) return;
        synchronized (this) {
            if (mSensorInited) return;
            try {
                SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                Set<Integer> types = new HashSet<>();
                if (sm != null) {
                    // getSensorList(TYPE_ALL) lists every sensor. Each type goes into the local
                    // set used for the key decisions and into mSensorsInfoMap for the fallback in
                    // isSupportSensor.
                    List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
                    if (sensors != null) {
                        for (Sensor sensor : sensors) {
                            if (sensor != null) {
                                types.add(sensor.getType());
                                mSensorsInfoMap.put(sensor.getType(), sensor.getName());
                            }
                        }
                    }
                }
                // 每项：{传感器类型, 最低 SDK 版本}
                final int[/* TYPE */][] typeToMinSdk = new int[][]{
                        {Sensor.TYPE_ACCELEROMETER, 0},
                        {Sensor.TYPE_MAGNETIC_FIELD, 0},
                        {Sensor.TYPE_ORIENTATION, 0},
                        {Sensor.TYPE_GYROSCOPE, 0},
                        {Sensor.TYPE_LIGHT, 0},
                        {Sensor.TYPE_PRESSURE, 0},
                        {Sensor.TYPE_PROXIMITY, 0},
                        {Sensor.TYPE_GRAVITY, Build.VERSION_CODES.GINGERBREAD},
                        {Sensor.TYPE_LINEAR_ACCELERATION, Build.VERSION_CODES.GINGERBREAD},
                        {Sensor.TYPE_ROTATION_VECTOR, Build.VERSION_CODES.GINGERBREAD},
                        {Sensor.TYPE_RELATIVE_HUMIDITY, Build.VERSION_CODES.ICE_CREAM_SANDWICH},
                        {Sensor.TYPE_AMBIENT_TEMPERATURE, Build.VERSION_CODES.ICE_CREAM_SANDWICH},
                        {Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, Build.VERSION_CODES.JELLY_BEAN_MR2},
                        {Sensor.TYPE_GAME_ROTATION_VECTOR, Build.VERSION_CODES.JELLY_BEAN_MR2},
                        {Sensor.TYPE_GYROSCOPE_UNCALIBRATED, Build.VERSION_CODES.JELLY_BEAN_MR2},
                        {Sensor.TYPE_SIGNIFICANT_MOTION, Build.VERSION_CODES.JELLY_BEAN_MR2},
                        {Sensor.TYPE_STEP_DETECTOR, Build.VERSION_CODES.KITKAT},
                        {Sensor.TYPE_STEP_COUNTER, Build.VERSION_CODES.KITKAT},
                        {Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, Build.VERSION_CODES.KITKAT},
                        {Sensor.TYPE_HEART_RATE, Build.VERSION_CODES.KITKAT_WATCH}
                };
                // Entry i here must match row i of typeToMinSdk. Reordering one without the other
                // stores a sensor's answer under another sensor's key.
                final String[] sensorKeys = {
                        "DEVICE_INFO_IS_SUPPORT_ACCELEROMETER",
                        "DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD",
                        "DEVICE_INFO_IS_SUPPORT_ORIENTATION",
                        "DEVICE_INFO_IS_SUPPORT_GYROSCOPE",
                        "DEVICE_INFO_IS_SUPPORT_LIGHT",
                        "DEVICE_INFO_IS_SUPPORT_PRESSURE",
                        "DEVICE_INFO_IS_SUPPORT_PROXIMITY",
                        "DEVICE_INFO_IS_SUPPORT_GRAVITY",
                        "DEVICE_INFO_IS_SUPPORT_LINEAR_ACCELERATION",
                        "DEVICE_INFO_IS_SUPPORT_ROTATION_VECTOR",
                        "DEVICE_INFO_IS_SUPPORT_RELATIVE_HUMIDITY",
                        "DEVICE_INFO_IS_SUPPORT_AMBIENT_TEMPERATURE",
                        "DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD_UNCALIBRATED",
                        "DEVICE_INFO_IS_SUPPORT_GAME_ROTATION_VECTOR",
                        "DEVICE_INFO_IS_SUPPORT_GYROSCOPE_UNCALIBRATED",
                        "DEVICE_INFO_IS_SUPPORT_SIGNIFICANT_MOTION",
                        "DEVICE_INFO_IS_SUPPORT_STEP_DETECTOR",
                        "DEVICE_INFO_IS_SUPPORT_STEP_COUNTER",
                        "DEVICE_INFO_IS_SUPPORT_GEOMAGNETIC_ROTATION_VECTOR",
                        "DEVICE_INFO_IS_SUPPORT_HEART_RATE"
                };
                // A sensor counts as supported only when the device lists its type and the running
                // API level is at least the row's minimum. At API 19, for example, the heart rate
                // row needs 20 (KITKAT_WATCH), so it is stored as false even if listed.
                final int sdkInt = getSdkInt();
                for (int i = 0; i < typeToMinSdk.length; i++) {
                    int type = typeToMinSdk[i][0];
                    int minSdk = typeToMinSdk[i][1];
                    String supported = (sdkInt >= minSdk && types.contains(type))
                            ? "true" : "false";
                    // putCached overwrites whatever the key held, including values loaded from an
                    // earlier launch, so the first successful scan in each process refreshes every
                    // sensor key.
                    putCached(sensorKeys[i], supported);
                }
                mSensorInited = true;
            } catch (Exception e) {
                LogModule.w(TAG, TAG + " [initSensorsInfo] Exception=" + e.toString());
                e.printStackTrace();
            }
        }
    }

    // ==================== System properties ====================

    private static String getSystemProperty(String key, String defaultValue) {
        // Calls the hidden two-argument SystemProperties.get through reflection. On any failure,
        // or a null result, the caller's default comes back, so getCPUType sees arm and
        // getArchType sees an empty string.
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getDefaultMethod = systemPropertiesClass.getMethod("get",
                    String.class, String.class);
            Object value = getDefaultMethod.invoke(null, key, defaultValue);
            if (value != null) defaultValue = (String) value;
        } catch (Exception e) {
            LogModule.w(TAG, TAG + " [getSystemProperty] Exception=" + e.toString());
            e.printStackTrace();
        }
        return defaultValue;
    }

    // ==================== 缓存读取 ====================

    private String getStringCacheInfo(String key) {
        String v = getCached(key);
        // Folds the stored unknow marker into null, so callers treat a failed earlier read the
        // same as a missing entry and compute again.
        if (v == null || UNKNOW.equals(v)) return null;
        return v;
    }

    private int getIntCacheInfo(String key) {
        SharedPreferences sp = mL2;
        // Reads the preferences file directly and bypasses mL1. -1 means there are no preferences,
        // the key is empty, or no value is stored.
        if (sp == null || TextUtils.isEmpty(key)) return -1;
        return sp.getInt(key, -1);
    }

    /**
     * 双层缓存读取：L1 命中即返回；L1 缺失时查 L2 并回填 L1。<br/>
     * 所有重项读取走本路径，L1 命中后避免重复 /proc 或 binder 调用。
     */
    private String getCached(String key) {
        if (TextUtils.isEmpty(key)) return null;
        // An mL1 hit returns without touching disk. An mL2 hit is copied into mL1, so the next
        // read is memory only. This path returns unknow exactly as stored.
        String v = mL1.get(key);
        if (v != null) return v;
        SharedPreferences sp = mL2;
        if (sp != null) {
            v = sp.getString(key, null);
            if (v != null) {
                mL1.put(key, v);
                return v;
            }
        }
        return null;
    }

    private void setIntCacheInfo(String key, int value) {
        SharedPreferences sp = mL2;
        // Writes only to the preferences file; mL1 holds strings and never receives this int.
        if (sp == null || TextUtils.isEmpty(key)) return;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void setStringCacheInfo(String key, String value) {
        // Empty values are dropped here, whereas putCached would store them as unknow. Getters use
        // this method, so a failed read leaves no entry behind.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        putCached(key, value);
    }

    private void putCached(String key, String value) {
        if (TextUtils.isEmpty(key)) return;
        // Replacing an empty value with unknow means this method never writes an empty string to
        // either layer.
        if (TextUtils.isEmpty(value)) value = UNKNOW;
        mL1.put(key, value);
        SharedPreferences sp = mL2;
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so callers do not wait for disk.
        if (sp != null) sp.edit().putString(key, value).apply();
    }

    /**
     * keyed-lazy 单项采集兜底：在缓存中尚无目标 category 时使用。
     * 重项 category（CPU / GL / Sensor 等）由 {@link #get} 直接返回 {@code "unknow"}，
     * 不会调用本方法；未匹配的 category 返回 null，{@link #get} 返回空串且不写缓存。
     */
    private String collectOnDemand(String category) {
        // Maps a category to its getter. Many of these getters cache their own result, and get()
        // then writes the returned value a second time.
        if (category == null) return null;
        String v = null;
        // The first group needs no context. The SDK and release items are read fresh here, because
        // their getters do not cache.
        if ("DEVICE_INFO_MANUFACTURER".equals(category)) v = getManufacturer();
        else if ("DEVICE_INFO_MODEL".equals(category)) v = getModel();
        else if ("DEVICE_INFO_RELEASE".equals(category)) v = getAndroidRelease();
        else if ("DEVICE_INFO_SDK_INT".equals(category)) v = String.valueOf(getSdkInt());
        else if ("DEVICE_INFO_FINGERPRINT".equals(category)) v = getFingerprint();
        else if ("DEVICE_INFO_HARDWARE".equals(category)) v = getHardware();
        else if ("DEVICE_INFO_BOARD".equals(category)) v = getBoard();
        else if ("DEVICE_INFO_RO_BOARD_PLATFORM".equals(category)) v = getRoBoardPlatform();
        else if ("DEVICE_INFO_ROM_VERSION".equals(category)) v = getRomVersion(getFingerprint());
        else if ("DEVICE_INFO_TOTAL_MEMORY".equals(category)) v = getTotalMemory();
        else if ("DEVICE_INFO_TOTAL_INTERNAL_MEMORY".equals(category)) v = getTotalInternalMemorySize();
        else if ("DEVICE_INFO_IS_ROOT".equals(category)) v = isRooted();
        else if ("DEVICE_INFO_SUPPORTED_ABIS".equals(category)) v = getSupportedAbis();
        else if ("DEVICE_INFO_SUPPORTED_32_BIT_ABIS".equals(category)) v = getSupported32Abis();
        else if ("DEVICE_INFO_SUPPORTED_64_BIT_ABIS".equals(category)) v = getSupported64Abis();
        else {
            Context ctx = mAppContext;
            if (ctx == null) {
                LogModule.w(TAG, TAG + " [collectOnDemand] ctx missing, category=" + category);
                // Without a context, every remaining category, known or not, returns unknow. get()
                // stores that and serves it from the cache on later calls until a collector
                // overwrites the key.
                return UNKNOW;
            }
            if ("DEVICE_INFO_SCREEN_RESOLUTION".equals(category)) v = getScreenResolution(ctx);
            else if ("DEVICE_INFO_SCREEN_INCH".equals(category)) v = getScreenInch(ctx);
            else if ("DEVICE_INFO_SCREEN_DPI".equals(category)) v = String.valueOf(getScreenDpi(ctx));
            else if ("DEVICE_INFO_SCREEN_PIXEL".equals(category)) v = getScreenPixel(ctx);
            else if ("DEVICE_INFO_XDPI_YDPI".equals(category)) v = getXdpi_Ydpi(ctx);
            else if ("DEVICE_INFO_IS_SUPPORT_FEATURE_NFC".equals(category)) v = isSupportNFC(ctx);
            else if ("DEVICE_INFO_IS_SUPPORT_FEATURE_NFC_HOST_CARD_EMULATION".equals(category)) v = isSupportHCE(ctx);
            else if ("DEVICE_INFO_FREE_MEMORY".equals(category)) v = String.valueOf(getFreeMem(ctx));
            else if ("DEVICE_INFO_AVAILABLE_INTERNAL_MEMORY".equals(category)) v = String.valueOf(getAvailableInternalMemorySize());
            else v = null;
        }
        return v;
    }

    public String get(String category) {
        if (TextUtils.isEmpty(category)) return "";
        // The cache is checked first, so a stored unknow is returned as is rather than recomputed.
        String cached = getCached(category);
        if (cached != null) return cached;
        // Heavy keys are never computed here. When uncached they answer unknow without writing
        // anything, leaving the async run or a direct getter to fill them.
        if (DeviceInfoDataCenter.HEAVY_KEYS.contains(category)) return UNKNOW;
        // For example, DEVICE_INFO_MODEL on an empty cache calls getModel and caches its result.
        // An unrecognised key with a context gives null, so an empty string is returned and
        // nothing is written.
        String value = collectOnDemand(category);
        if (value != null) {
            putCached(category, value);
            return value;
        }
        return "";
    }

    /**
     * Keys that get() will not compute on demand: the architecture and CPU keys, the GL keys, the
     * WebView key and the sensor keys. The set is unmodifiable once the static block ends.
     */
    private static final Set<String> HEAVY_KEYS;
    static {
        Set<String> set = new HashSet<>();
        set.add("DEVICE_INFO_ARCH_TYPE");
        set.add("DEVICE_INFO_CPU_TYPE");
        set.add("DEVICE_INFO_CPU_CORES_COUNT");
        set.add("DEVICE_INFO_CPU_MIN_FREQ_KHZ");
        set.add("DEVICE_INFO_CPU_MAX_FREQ_KHZ");
        set.add("DEVICE_INFO_GL_RENDERER");
        set.add("DEVICE_INFO_GL_VENDOR");
        set.add("DEVICE_INFO_GL_VERSION");
        set.add("DEVICE_INFO_WEBVIEW_INFO");
        set.add("DEVICE_INFO_IS_SUPPORT_ACCELEROMETER");
        set.add("DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD");
        set.add("DEVICE_INFO_IS_SUPPORT_ORIENTATION");
        set.add("DEVICE_INFO_IS_SUPPORT_GYROSCOPE");
        set.add("DEVICE_INFO_IS_SUPPORT_LIGHT");
        set.add("DEVICE_INFO_IS_SUPPORT_PRESSURE");
        set.add("DEVICE_INFO_IS_SUPPORT_PROXIMITY");
        set.add("DEVICE_INFO_IS_SUPPORT_GRAVITY");
        set.add("DEVICE_INFO_IS_SUPPORT_LINEAR_ACCELERATION");
        set.add("DEVICE_INFO_IS_SUPPORT_ROTATION_VECTOR");
        set.add("DEVICE_INFO_IS_SUPPORT_RELATIVE_HUMIDITY");
        set.add("DEVICE_INFO_IS_SUPPORT_AMBIENT_TEMPERATURE");
        set.add("DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD_UNCALIBRATED");
        set.add("DEVICE_INFO_IS_SUPPORT_GAME_ROTATION_VECTOR");
        set.add("DEVICE_INFO_IS_SUPPORT_GYROSCOPE_UNCALIBRATED");
        set.add("DEVICE_INFO_IS_SUPPORT_SIGNIFICANT_MOTION");
        set.add("DEVICE_INFO_IS_SUPPORT_STEP_DETECTOR");
        set.add("DEVICE_INFO_IS_SUPPORT_STEP_COUNTER");
        set.add("DEVICE_INFO_IS_SUPPORT_GEOMAGNETIC_ROTATION_VECTOR");
        set.add("DEVICE_INFO_IS_SUPPORT_HEART_RATE");
        set.add("DEVICE_INFO_IS_SUPPORT_TILT_DETECTOR");
        set.add("DEVICE_INFO_IS_SUPPORT_WAKE_GESTURE");
        set.add("DEVICE_INFO_IS_SUPPORT_PICK_UP_GESTURE");
        HEAVY_KEYS = Collections.unmodifiableSet(set);
    }

    /**
     * Reads the GL renderer, vendor and version and caches each non-empty one. If the calling
     * thread already has a current EGL context, it reads through that; otherwise it creates an
     * OpenGL ES 2 context on a 100 by 100 pbuffer and tears them down in the finally.
     */
    public void initGPUInfo(Context ctx) {
        LogModule.i(TAG, TAG + " [initGPUInfo] start");
        if (ctx == null) return;

        // Attribute list of key and value pairs ended by EGL_NONE: no depth or stencil buffer, and
        // 8 bits each for red, green, blue and alpha.
        int GLConfig[] = new int[]{EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE,
                0, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE,
                8, EGL10.EGL_NONE
        };

        EGL10 egl = null;
        EGLDisplay dsp = EGL10.EGL_NO_DISPLAY;
        EGLContext ownContext = EGL10.EGL_NO_CONTEXT;
        EGLSurface ownSurface = EGL10.EGL_NO_SURFACE;
        boolean ownDisplay = false;
        try {
            egl = (EGL10) EGLContext.getEGL();

            dsp = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (dsp == EGL10.EGL_NO_DISPLAY) {
                LogModule.i(TAG, TAG + " [initGPUInfo] eglGetDisplay failed");
                return;
            }

            int[] version = new int[2];
            if (!egl.eglInitialize(dsp, version)) {
                LogModule.i(TAG, TAG + " [initGPUInfo] eglInitialize failed");
                return;
            }
            // eglTerminate runs at the end only when no context was current on entry, so a context
            // the thread already had keeps its display alive.
            ownDisplay = EGL10.EGL_NO_CONTEXT == egl.eglGetCurrentContext();

            int[] num_configs = new int[1];
            // The first call passes no array and only counts the matching configs; the second
            // fills an array of that size. Zero matches return without caching anything.
            if (!egl.eglChooseConfig(dsp, GLConfig, null, 0, num_configs)) {
                LogModule.i(TAG, TAG + " [initGPUInfo] eglChooseConfig failed");
                return;
            }

            int numConfigs = num_configs[0];
            if (numConfigs <= 0) return;

            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!egl.eglChooseConfig(dsp, GLConfig, configs, numConfigs, num_configs)) {
                LogModule.i(TAG, TAG + " [initGPUInfo] eglChooseConfig#2 failed");
                return;
            }
            // The first matching config is used for both the context and the pbuffer.
            EGLConfig config = configs[0];
            EGLContext mEGLContext = egl.eglGetCurrentContext();

            if (EGL10.EGL_NO_CONTEXT == mEGLContext) {
                LogModule.i(TAG, TAG + " [initGPUInfo] mEGLContext= EGL_NO_CONTEXT");
                // EGL_CONTEXT_CLIENT_VERSION 2 asks for an OpenGL ES 2 context. The constant comes
                // from EGL14 but is passed through the EGL10 call.
                int[] attrib_list = new int[]{
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                mEGLContext = egl.eglCreateContext(dsp, config,
                        EGL10.EGL_NO_CONTEXT, attrib_list);
                int[] surfaceAttribs = new int[]{
                        EGL10.EGL_WIDTH, 100,
                        EGL10.EGL_HEIGHT, 100,
                        EGL10.EGL_NONE
                };
                EGLSurface mEGLSurface = egl.eglCreatePbufferSurface(dsp, config,
                        surfaceAttribs);

                if (EGL10.EGL_NO_SURFACE == mEGLSurface) {
                    // ownContext is not set yet at this point, so the finally would not release
                    // this context; it is destroyed here before returning.
                    egl.eglDestroyContext(dsp, mEGLContext);
                    LogModule.i(TAG, TAG + " [initGPUInfo] mEGLSurface="
                            + EGL10.EGL_NO_SURFACE + ", call eglDestroyContext");
                    return;
                }
                // Recorded before eglMakeCurrent, so a failure there still lets the finally
                // destroy both the surface and the context.
                ownContext = mEGLContext;
                ownSurface = mEGLSurface;
                if (!egl.eglMakeCurrent(dsp, mEGLSurface, mEGLSurface, mEGLContext)) {
                    LogModule.i(TAG, TAG + " [initGPUInfo] egl error=" + egl.eglGetError());
                    return;
                }
            }

            // The GL strings come from whichever context is current on this thread, either the
            // caller's or the one just made.
            GL10 gl = (GL10) mEGLContext.getGL();
            String mGLRenderer = gl.glGetString(GL10.GL_RENDERER);
            String mGLVendor = gl.glGetString(GL10.GL_VENDOR);
            String mGLVersion = gl.glGetString(GL10.GL_VERSION);

            // Each string is cached only when non-empty, so an empty one keeps any earlier value,
            // or the unknow written by collectHeavy.
            if (!TextUtils.isEmpty(mGLRenderer)) {
                setStringCacheInfo("DEVICE_INFO_GL_RENDERER", mGLRenderer);
            }
            if (!TextUtils.isEmpty(mGLVendor)) {
                setStringCacheInfo("DEVICE_INFO_GL_VENDOR", mGLVendor);
            }
            if (!TextUtils.isEmpty(mGLVersion)) {
                setStringCacheInfo("DEVICE_INFO_GL_VERSION", mGLVersion);
            }
            LogModule.i(TAG, TAG + " [initGPUInfo] onSurfaceCreated glRenderer=" + mGLRenderer
                    + ", glVendor=" + mGLVendor
                    + ", glVersion=" + mGLVersion);
        } catch (Exception e) {
            LogModule.i(TAG, TAG + " [initGPUInfo] Exception=" + e.toString());
            e.printStackTrace();
        } finally {
            if (egl != null) {
                // The context is unbound before the surface is destroyed. When the thread's own
                // context was used, ownSurface and ownContext keep their no-value markers, so
                // nothing is released here.
                if (EGL10.EGL_NO_SURFACE != ownSurface) {
                    egl.eglMakeCurrent(dsp, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                            EGL10.EGL_NO_CONTEXT);
                    egl.eglDestroySurface(dsp, ownSurface);
                }
                if (EGL10.EGL_NO_CONTEXT != ownContext) {
                    egl.eglDestroyContext(dsp, ownContext);
                }
                if (ownDisplay) {
                    egl.eglTerminate(dsp);
                }
            }
        }
    }

    public String getGlRenderer() {
        // Reads the cache only. GL strings are produced solely by initGPUInfo, so until it
        // succeeds these three getters return unknow.
        String v = getStringCacheInfo("DEVICE_INFO_GL_RENDERER");
        return TextUtils.isEmpty(v) ? UNKNOW : v;
    }

    public String getGlVendor() {
        String v = getStringCacheInfo("DEVICE_INFO_GL_VENDOR");
        return TextUtils.isEmpty(v) ? UNKNOW : v;
    }

    public String getGlVersion() {
        String v = getStringCacheInfo("DEVICE_INFO_GL_VERSION");
        return TextUtils.isEmpty(v) ? UNKNOW : v;
    }

    private static final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Accepts names made of cpu followed by digits, such as cpu0 or cpu12. It rejects
            // siblings such as cpufreq or cpuidle, whose fourth character is a letter.
            if (pathname == null || !pathname.exists()) return false;
            final String path = pathname.getName();
            if (!TextUtils.isEmpty(path) && path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    };

    private static double formatDouble(double value, int decimals) {
        try {
            // BigDecimal.valueOf takes the shortest decimal form, so 6.55 rounds half-up to 6.6.
            // NaN or infinity throw NumberFormatException and return -1, which callers treat as
            // "no value".
            BigDecimal bd = BigDecimal.valueOf(value);
            bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
            return bd.doubleValue();
        } catch (Exception e) {
            LogModule.w(TAG, TAG + " [formatDouble] Exception=" + e.toString());
            e.printStackTrace();
            return -1f;
        }
    }

    // ==================== DUMP ====================

    /** 双层缓存关键项清单（DUMP 输出顺序，按业务分组排列）。 */
    private static final String[] DUMP_KEYS = new String[]{
            "DEVICE_INFO_IS_EMULATOR",
            "DEVICE_INFO_MANUFACTURER",
            "DEVICE_INFO_MODEL",
            "DEVICE_INFO_RELEASE",
            "DEVICE_INFO_SDK_INT",
            "DEVICE_INFO_FINGERPRINT",
            "DEVICE_INFO_ROM_VERSION",
            "DEVICE_INFO_BOARD",
            "DEVICE_INFO_RO_BOARD_PLATFORM",
            "DEVICE_INFO_HARDWARE",
            "DEVICE_INFO_TOTAL_MEMORY",
            "DEVICE_INFO_FREE_MEMORY",
            "DEVICE_INFO_TOTAL_INTERNAL_MEMORY",
            "DEVICE_INFO_AVAILABLE_INTERNAL_MEMORY",
            "DEVICE_INFO_SCREEN_RESOLUTION",
            "DEVICE_INFO_SCREEN_INCH",
            "DEVICE_INFO_SCREEN_DPI",
            "DEVICE_INFO_SCREEN_PIXEL",
            "DEVICE_INFO_XDPI_YDPI",
            "DEVICE_INFO_IS_ROOT",
            "DEVICE_INFO_IS_SUPPORT_ACCELEROMETER",
            "DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD",
            "DEVICE_INFO_IS_SUPPORT_ORIENTATION",
            "DEVICE_INFO_IS_SUPPORT_GYROSCOPE",
            "DEVICE_INFO_IS_SUPPORT_LIGHT",
            "DEVICE_INFO_IS_SUPPORT_PRESSURE",
            "DEVICE_INFO_IS_SUPPORT_PROXIMITY",
            "DEVICE_INFO_IS_SUPPORT_GRAVITY",
            "DEVICE_INFO_IS_SUPPORT_LINEAR_ACCELERATION",
            "DEVICE_INFO_IS_SUPPORT_ROTATION_VECTOR",
            "DEVICE_INFO_IS_SUPPORT_RELATIVE_HUMIDITY",
            "DEVICE_INFO_IS_SUPPORT_AMBIENT_TEMPERATURE",
            "DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD_UNCALIBRATED",
            "DEVICE_INFO_IS_SUPPORT_GAME_ROTATION_VECTOR",
            "DEVICE_INFO_IS_SUPPORT_GYROSCOPE_UNCALIBRATED",
            "DEVICE_INFO_IS_SUPPORT_SIGNIFICANT_MOTION",
            "DEVICE_INFO_IS_SUPPORT_STEP_DETECTOR",
            "DEVICE_INFO_IS_SUPPORT_STEP_COUNTER",
            "DEVICE_INFO_IS_SUPPORT_GEOMAGNETIC_ROTATION_VECTOR",
            "DEVICE_INFO_IS_SUPPORT_HEART_RATE",
            "DEVICE_INFO_IS_SUPPORT_FEATURE_NFC",
            "DEVICE_INFO_IS_SUPPORT_FEATURE_NFC_HOST_CARD_EMULATION",
            "DEVICE_INFO_SUPPORTED_ABIS",
            "DEVICE_INFO_SUPPORTED_32_BIT_ABIS",
            "DEVICE_INFO_SUPPORTED_64_BIT_ABIS",
            "DEVICE_INFO_ARCH_TYPE",
            "DEVICE_INFO_CPU_TYPE",
            "DEVICE_INFO_CPU_CORES_COUNT",
            "DEVICE_INFO_CPU_MIN_FREQ_KHZ",
            "DEVICE_INFO_CPU_MAX_FREQ_KHZ",
            "DEVICE_INFO_GL_RENDERER",
            "DEVICE_INFO_GL_VENDOR",
            "DEVICE_INFO_GL_VERSION",
    };

    /** 异步线程结束后以 Logcat 一次性输出一张结构化清单。 */
    private void printDump(long costMs) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n==================== DeviceInfo Dump ====================\n");
        // Values come from mL1 only, so a key that this run neither wrote nor read shows unknow
        // even if the preferences file holds it.
        for (String key : DUMP_KEYS) {
            String v = mL1.get(key);
            if (v == null) v = UNKNOW;
            // Each line pads the key to 50 columns and ends with the platform line separator from
            // %n. Locale.US keeps the formatting independent of the device locale.
            sb.append(String.format(Locale.US, "  %-50s : %s%n", key, v));
        }
        sb.append("=========================================================\n");
        sb.append("cost=").append(costMs).append("ms");
        LogModule.i(TAG, sb.toString());
    }
}
