/*
 * Tests DeviceInfoDataCenter. After ensureContext, light keys are answered on demand, while heavy
 * keys read "unknow" until the thread started by initDeviceInfosAsync, named GetDeviceInfoThread,
 * ends. Collected values are kept in the unisdk_deviceinfo_devicedata_file preferences and read
 * back by a fresh instance. newInstance clears the static singleton to stand for a new process.
 * setUp starts each test with a fresh singleton, one accelerometer sensor and an x86_64 CPU ABI.
 */
package com.netease.ntunisdk.modules.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoDataCenterTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A new process: the singleton is dropped, SharedPreferences stay. */
    private static DeviceInfoDataCenter newInstance() throws Exception {
        // Clearing sInstance through reflection makes getInstance build a new object, while
        // SharedPreferences are left as they are.
        Field f = DeviceInfoDataCenter.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        return DeviceInfoDataCenter.getInstance();
    }

    /**
     * Joins each running thread named GetDeviceInfoThread, for up to 20 seconds apiece. If no such
     * thread is running, it returns at once.
     */
    private static void awaitCollection() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("GetDeviceInfoThread".equals(t.getName())) t.join(20000);
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("unisdk_deviceinfo_devicedata_file", Context.MODE_PRIVATE);
    }

    @Before
    public void setUp() throws Exception {
        newInstance();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // With this ABI the collected CPU type is expected to be x86.
        ShadowSystemProperties.override("ro.product.cpu.abi", "x86_64");
    }

    /** The README's example. */
    @Test
    public void readmeExample() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInfoDataCenter dc = DeviceInfoDataCenter.getInstance();
        // Prints values and asserts nothing.
        dc.ensureContext(context);
        System.out.println("model      " + dc.get("DEVICE_INFO_MODEL"));     // light: collected on demand
        System.out.println("cpu type   " + dc.get("DEVICE_INFO_CPU_TYPE"));  // heavy: unknow until the run ends
        dc.initDeviceInfosAsync(context);
        awaitCollection();
        System.out.println("cpu type   " + dc.get("DEVICE_INFO_CPU_TYPE"));
        System.out.println("accel      " + dc.get("DEVICE_INFO_IS_SUPPORT_ACCELEROMETER"));
        System.out.println("gyroscope  " + dc.get("DEVICE_INFO_IS_SUPPORT_GYROSCOPE"));
    }

    @Test
    public void lightKeysAnswerBeforeTheAsyncRunHeavyKeysAfterIt() throws Exception {
        ShadowBuild.setFingerprint("brand/product/device:15/AP3A/12345:user/release-keys");
        ShadowSystemProperties.override("ro.board.platform", "kalama");
        DeviceInfoDataCenter dc = DeviceInfoDataCenter.getInstance();
        dc.ensureContext(app);
        // The ROM version is expected to be the fingerprint segment between AP3A/ and :user, which
        // here is 12345.
        assertEquals("12345", dc.get("DEVICE_INFO_ROM_VERSION"));
        assertEquals("kalama", dc.get("DEVICE_INFO_RO_BOARD_PLATFORM"));
        // Heavy keys are not collected before the async run.
        assertEquals("unknow", dc.get("DEVICE_INFO_CPU_TYPE"));
        assertEquals("unknow", dc.get("DEVICE_INFO_IS_SUPPORT_ACCELEROMETER"));
        dc.initDeviceInfosAsync(app);
        awaitCollection();
        // After the run, only the added accelerometer reads true, and the gyroscope, which was
        // never added, reads false.
        assertEquals("x86", dc.get("DEVICE_INFO_CPU_TYPE"));
        assertEquals("false", dc.get("DEVICE_INFO_IS_EMULATOR"));
        assertEquals("true", dc.get("DEVICE_INFO_IS_SUPPORT_ACCELEROMETER"));
        assertEquals("false", dc.get("DEVICE_INFO_IS_SUPPORT_GYROSCOPE"));
    }

    @Test
    public void cacheIsReadBackByANewInstanceAndStaleSensorAnswersAreRedone() throws Exception {
        DeviceInfoDataCenter dc = DeviceInfoDataCenter.getInstance();
        dc.initDeviceInfosAsync(app);
        awaitCollection();
        // Overwrites two cached answers before a new instance reads them back.
        prefs().edit().putString("DEVICE_INFO_CPU_TYPE", "arm")
                .putString("DEVICE_INFO_IS_SUPPORT_GYROSCOPE", "true").commit();
        dc = newInstance();
        dc.ensureContext(app);
        // The cached CPU type arm is returned as stored, but the gyroscope answer is checked
        // again, comes back false and is written over the cache.
        assertEquals("arm", dc.get("DEVICE_INFO_CPU_TYPE"));
        assertEquals("true", dc.get("DEVICE_INFO_IS_SUPPORT_ACCELEROMETER"));
        assertEquals("false", dc.isSupportGyroscope());
        assertEquals("false", prefs().getString("DEVICE_INFO_IS_SUPPORT_GYROSCOPE", null));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void screenKeysWorkWithTheApplicationContext() {
        DeviceInfoDataCenter dc = DeviceInfoDataCenter.getInstance();
        dc.ensureContext(app);
        assertEquals("800*1600", dc.get("DEVICE_INFO_SCREEN_RESOLUTION"));
        assertEquals("320", dc.get("DEVICE_INFO_SCREEN_DPI"));
        assertEquals("320.0 / 320.0", dc.get("DEVICE_INFO_XDPI_YDPI"));
        assertEquals("5.6", dc.get("DEVICE_INFO_SCREEN_INCH"));
        // The pixel value is the pixel diagonal divided by the reported inches, about 1788.9 /
        // 5.6, or roughly 319.4.
        assertEquals(Math.sqrt(800 * 800 + 1600 * 1600) / 5.6, Double.parseDouble(dc.get("DEVICE_INFO_SCREEN_PIXEL")), 1e-9);
    }

    @Test
    public void emulatorRunSkipsTheAbiKeys() throws Exception {
        // With an emulator fingerprint, IS_EMULATOR reads true and no SUPPORTED_ABIS entry is
        // stored.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A/1:userdebug/dev-keys");
        DeviceInfoDataCenter dc = DeviceInfoDataCenter.getInstance();
        dc.initDeviceInfosAsync(app);
        awaitCollection();
        assertEquals("true", dc.get("DEVICE_INFO_IS_EMULATOR"));
        assertNull(prefs().getString("DEVICE_INFO_SUPPORTED_ABIS", null));
    }

    @Test
    public void unknownKeysAnswerEmptyAndAreNotCached() {
        DeviceInfoDataCenter dc = DeviceInfoDataCenter.getInstance();
        dc.ensureContext(app);
        // An unknown key and the empty key both answer "", and nothing is written to the
        // preferences.
        assertEquals("", dc.get("DEVICE_INFO_NO_SUCH_KEY"));
        assertEquals("", dc.get(""));
        assertFalse(prefs().contains("DEVICE_INFO_NO_SUCH_KEY"));
    }
}
