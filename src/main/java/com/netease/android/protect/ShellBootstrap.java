/*
 * Sets up an app-private working tree keyed by app version and fills it from APK assets. The
 * constructor drives everything in a fixed order: resolve the version tag, fix the directory
 * paths, copy the data asset and its numbered dex parts, load the unisec native library, trim
 * Build.SUPPORTED_ABIS, then read the __version and unisec_guard assets into a ShellConfig. On x86
 * devices whose installed native directory is not x86, an x86 unisec build is extracted from
 * assets and loaded by path. CRCs and OS build identifiers kept through ShellPrefs between
 * launches decide whether files are copied again.
 */
package com.netease.android.protect;

import shellutil.FileUtil;
import shellutil.NativeLoader;
import shellutil.ReflectUtil;
import shellutil.ShellEnv;
import shellutil.ShellLog;
import shellutil.ShellPrefs;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import com.netease.ntunisdk.unifix.shell.PatchManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class ShellBootstrap {

    /**
     * Plain holder filled once by the enclosing constructor; mode, timeoutMs and priority always
     * arrive as 1, 5000 and -1, and extraDirPath is always empty.
     */
    public class ShellConfig {
        String guardName;
        String version;
        boolean sdkFlag;
        String baseDir;
        String unzipDirPath;
        String optDirPath;
        String extraDirPath;
        String abi;
        int mode;

        int timeoutMs;
        int priority;
        boolean multiDex;
        boolean overseas;

        ShellConfig(String guardName, String version, boolean sdkFlag, String baseDir, String unzipDirPath,
                    String optDirPath, String extraDirPath, String abi, int mode,
                    int timeoutMs, int priority, boolean multiDex, boolean overseas) {
            this.guardName = guardName;
            this.version = version;
            this.sdkFlag = sdkFlag;

            this.baseDir = baseDir;
            this.unzipDirPath = unzipDirPath;
            this.optDirPath = optDirPath;
            this.extraDirPath = extraDirPath;
            this.abi = abi;
            this.mode = mode;

            this.timeoutMs = timeoutMs;
            this.priority = priority;
            this.multiDex = multiDex;
            this.overseas = overseas;
        }
    }

    private Context context;
    private ShellConfig config;
    private String cpuAbi;
    private String extraDir;
    private String unzipDir;
    private String optDir;

    /* reads a little-endian 32-bit integer */
    public static int readIntLe(byte[] data) {
        // Byte 0 is least significant: for {0x01, 0x02, 0x00, 0x00} the result is 0x0201, or 513.
        // The array needs at least four bytes, and a set top bit in byte 3 makes the result
        // negative.
        return (data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);
    }

    /**
     * The directory fields must be set before prepareDexFiles, because installDexFiles deletes and
     * recreates this.unzipDir and this.optDir. The config is built last, from assets read after
     * extraction.
     */
    public ShellBootstrap(Context context, Application application, String apkFile) throws IOException {
        this.context = context;
        int sdkInt = Build.VERSION.SDK_INT;
        String appVersion = resolveAppVersion(context, application, apkFile, sdkInt);
        // getDir yields the private app_ntp0 directory; with versionName 1.2 and versionCode 34,
        // baseDir becomes .../app_ntp0/1.2_34, so each app version gets its own tree.
        String baseDir = String.format("%s/%s",
                this.context.getDir("ntp0", Context.MODE_PRIVATE).getAbsolutePath(), appVersion);
        this.cpuAbi = ShellEnv.getCpuAbi(context);
        String extraDir = "";
        String dexUnzipDir = String.format("%s/.unzip/", baseDir);
        String optDir = String.format("%s/.opt", baseDir);
        // From Oreo on, optimized output sits inside the unzip tree under oat/<abi>, for example
        // .unzip/oat/arm64 when cpuAbi is arm64; older releases use the sibling .opt directory.
        if (sdkInt >= Build.VERSION_CODES.O) {
            optDir = String.format("%s/.unzip/oat/%s", baseDir, cpuAbi);
        }
        this.extraDir = extraDir;
        this.unzipDir = dexUnzipDir;
        this.optDir = optDir;

        prepareDexFiles(apkFile, baseDir, dexUnzipDir, application, sdkInt);

        String version = "";
        boolean isOversea = false;

        // Any failure here, from a missing __version asset to a missing key, resets version to
        // 0.0.0; isOversea stays false unless both keys were read.
        try {
            String versionStr = readVersionFile();
            JSONObject json = new JSONObject(versionStr);
            version = json.getString("version");
            isOversea = json.getBoolean("isOversea");
        } catch (Exception e) {
            version = "0.0.0";
        }

        // The fallback is kept only on an IOException; an empty unisec_guard asset makes readLine
        // return null, and that null becomes guardName.
        String unisecGuard = "g0_error";
        try {
            unisecGuard = readUnisecGuard();
        } catch (IOException e) {
        }

        boolean multiDex = hasSplitApks(context);
        config = new ShellConfig(unisecGuard, version, ShellEnv.isReady(context), baseDir,
                dexUnzipDir, optDir, extraDir, cpuAbi, 1, 5000, -1, multiDex, isOversea);
    }

    public ShellConfig getConfig() {
        return config;
    }

    /**
     * Builds versionName_versionCode, for example 1.2_34. On lookup failure it returns null, which
     * String.format in the constructor writes as the text null in baseDir.
     */
    private String getVersionTag(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + "_" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ShellLog.error("get Version error!!!");
            return null;
        }
    }

    private String resolveAppVersion(Context context, Application application, String apkFile, int sdkInt) {
        String appVersion = "";
        // The androidmainruns library is optional: any Throwable from loading it,
        // UnsatisfiedLinkError included, is only logged.
        try {
            ShellLog.info("load libandroidmainruns.so start!!");
            System.loadLibrary("androidmainruns");
        } catch (Throwable e) {
            ShellLog.info("androidmainruns not found!!");
        }
        // On API 20 and below the tag stays empty, so baseDir is the ntp0 directory plus a
        // trailing slash and is shared by every app version.
        if (sdkInt > 20) {
            PatchManager unifix = PatchManager.getInstance();
            // When a PatchManager patch is applied, its version name and code replace the
            // installed package's, so the patched code gets a separate baseDir.
            if (unifix.isPatchApplied(application)) {
                apkFile = unifix.getPatchApkPath(application);
                appVersion = unifix.getVersionName() + "_" + unifix.getVersionCode();
                ShellLog.info("Using unfix patch, apkpath:%s", apkFile);
            } else {
                appVersion = getVersionTag(context);
            }
        }
        return appVersion;
    }


    private void prepareDexFiles(String apkFile, String baseDir, String dexUnzipDir, Application application, int sdkInt) throws IOException {
        // .ntp.dex receives a full copy of _ntcfg_.data; .ntp2.dex is only created empty when it
        // is absent.
        String dexFileName = String.format("%s/.ntp.dex", baseDir);
        String secDexFileName = String.format("%s/.ntp2.dex", baseDir);
        installDexFiles(apkFile, dexFileName, baseDir, dexUnzipDir, secDexFileName);

        // Extraction runs before unisec is loaded. extractSo can return null, and that null is
        // stored in the map as well, so get returns null and the packaged library is loaded
        // through NativeLoader.
        Map<String, String> pastLibs = collectX86Libs(baseDir);
        String unisecPath = pastLibs.get("unisec");
        if (unisecPath == null) {
            NativeLoader.loadLibrary("unisec");
        } else {
            ShellLog.info("run on x86 platform, load x86 so!");
            System.load(unisecPath);
        }

        fixSupportedAbis();

    }

    private Map<String, String> collectX86Libs(String baseDir) {
        Map<String, String> finalSoPath = new HashMap<>();
        // Extraction happens only when the device architecture reports x86 but the installed
        // native directory is neither x86 nor x86_64, for example an arm one. A bitness of 64
        // picks the x86_64 build.
        if (ShellEnv.getArch().contains("x86") && !matchesAbi(context, "x86") && !matchesAbi(context, "x86_64")) {
            String soPath = extractSo(baseDir, "x86", ShellEnv.getBitness(context).equals("64") ? "libunisec_x86_64.so" : "libunisec_x86.so");
            finalSoPath.put("unisec", soPath);
            ShellLog.info("running on x86 platform, loading %s", finalSoPath.get("unisec"));
        }
        return finalSoPath;
    }

    private String extractSo(String baseDir, String type, String soName) {
        File soFile = new File(baseDir, soName);

        try {
            String apkFile = context.getApplicationInfo().sourceDir;
            String soEntry = "assets/" + soName;
            long crc1, crcEntry;
            // The zip is opened only to read the entry's stored CRC, which the ZipEntry keeps
            // after close; the bytes are read through AssetManager from the same assets path.
            ZipFile zf = new ZipFile(apkFile);
            ZipEntry ze = zf.getEntry(soEntry);
            zf.close();
            if (ze == null) {
                // Returns null when the asset entry is absent. The caller then loads the
                // packaged library instead.
                return null;
            }

            crc1 = ShellPrefs.getLong(context, soName);
            crcEntry = ze.getCrc();
            // The copy is redone when the stored CRC differs from the APK entry or the extracted
            // file is gone. The new CRC is saved only after a complete copy, so an interrupted
            // write is retried on the next launch.
            if (crc1 != crcEntry || !soFile.exists()) {
                ShellLog.info("crc so not equal crc1=0x%08x crcEntry=0x%08x", crc1, crcEntry);
                FileOutputStream fout = new FileOutputStream(soFile);
                InputStream is = context.getAssets().open(soName);
                copyStream(is, fout);
                fout.close();
                is.close();
                ShellPrefs.putLong(context, soName, crcEntry);
            } else {
                ShellLog.info("crc so crc1=0x%08x crcEntry=0x%08x", crc1, crcEntry);
                return soFile.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        ShellLog.info("after extract so");
        // Reached only after a full copy; an IOException returns null instead.
        return soFile.toString();
    }

    private void copyStream(InputStream in, FileOutputStream out) throws IOException {
        ShellLog.info("begin copyTo");
        // Copies in 1 MiB chunks. Closing the BufferedOutputStream also closes the
        // FileOutputStream, so the callers' later close has no further effect; the input is left
        // for the caller to close.
        byte[] buffer = new byte[1024 * 1024];
        int len;
        BufferedOutputStream bos = new BufferedOutputStream(out);
        while ((len = in.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.flush();
        bos.close();
        ShellLog.info("end copyTo");
    }

    private boolean matchesAbi(Context context, String abi) {
        String arch = "";
        // Maps an ABI name to the leaf name Android gives the installed native library directory;
        // armeabi and armeabi-v7a both map to arm.
        if (abi.equals("armeabi") || abi.equals("armeabi-v7a")) {
            arch = "arm";
        } else if (abi.equals("arm64-v8a")) {
            arch = "arm64";
        } else if (abi.equals("x86")) {
            arch = "x86";
        } else if (abi.equals("x86_64")) {
            arch = "x86_64";
        }
        String nativeDirStr = context.getApplicationInfo().nativeLibraryDir;
        ShellLog.info("** find native path :%s", nativeDirStr);
        // Only the last path component is compared: /data/app/pkg/lib/arm64 yields arm64, which
        // matches arm64-v8a. An ABI outside the four names leaves arch empty, which matches
        // nothing but an empty leaf.
        String[] pathParts = nativeDirStr.split("/");
        String nativeDir = pathParts[pathParts.length - 1];
        return nativeDir.equals(arch);
    }

    private String readVersionFile() throws IOException {
        InputStream inputStream = context.getAssets().open("__version");
        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(isr);
        // Only the first line is read; an empty asset yields null, and the constructor then falls
        // back to version 0.0.0.
        String result = br.readLine();
        inputStream.close();
        isr.close();
        br.close();
        return result;
    }


    private void installDexFiles(String apkFile, String dexFileName, String baseDir, String dexUnzipDir, String secDexFileName) throws IOException {
        ZipFile zip = new ZipFile(apkFile);
        // Without the _ntcfg_.data asset nothing is extracted and none of the directories are
        // created.
        ZipEntry entry = zip.getEntry("assets/_ntcfg_.data");
        zip.close();
        if (entry != null) {
            long crc1 = ShellPrefs.getLong(context, "_ntcfg_crc");
            long crcEntry = entry.getCrc();
            long sdkIntOld = ShellPrefs.getLong(context, "sdk_int");
            int sdkIntNow = Build.VERSION.SDK_INT;
            String incrementalOld = ShellPrefs.getString(context, "incremental");
            String incrementalNow = Build.VERSION.INCREMENTAL;
            String systemV = Build.VERSION.RELEASE;
            boolean isSSChange = false;
            File file = new File(baseDir);
            if (!file.exists()) {
                file.mkdirs();
                isSSChange = true;
            }
            ShellLog.info("crc1=%s,crc2=%s, isSSchange=%b, sdkIntOld=%d,sdkIntNow=%d,incrementalOld=%s,incrementalNow=%s systemV=%s",
                    Long.toHexString(crc1), Long.toHexString(crcEntry), isSSChange, sdkIntOld, sdkIntNow, incrementalOld, incrementalNow, systemV);
            // A recopy is triggered by a changed asset CRC, a changed SDK level, a changed
            // incremental build string or a freshly created baseDir. Even then it runs only when
            // ShellEnv.isReady reports true.
            if ((crc1 != crcEntry || sdkIntNow != sdkIntOld || isSSChange || !incrementalNow.equals(incrementalOld))
                    && ShellEnv.isReady(context)) {
                ShellLog.info("found crc different, recopy data");
                AssetManager assetManager = context.getAssets();
                InputStream is = assetManager.open("_ntcfg_.data");
                FileOutputStream fos = new FileOutputStream(dexFileName);
                copyStream(is, fos);
                fos.close();
                is.close();
                // the first four bytes of the data asset hold the number of dex parts
                is = assetManager.open("_ntcfg_.data");
                byte[] buffer = new byte[4];
                // A short read returns early without saving the CRC and build values, so the next
                // launch repeats the copy. It also skips creating the .ntp2.dex file and the
                // directories below.
                if (is.read(buffer) != 4) {
                    ShellLog.error("get count error!");
                    is.close();
                    return;
                }
                int count = readIntLe(buffer);
                is.close();
                // Old extracted parts and optimized output are deleted first so nothing from an
                // earlier build survives; the unzip directory is then recreated empty.
                FileUtil.delete(new File(unzipDir));
                FileUtil.delete(new File(optDir));
                new File(dexUnzipDir).mkdirs();
                for (int i = 1; i <= count; i++) {

                    // Part 1 is _ntcfgss.dat and later parts carry their index. A count of 3 reads
                    // _ntcfgss.dat, _ntcfgss2.dat and _ntcfgss3.dat and writes classes.dex,
                    // classes2.dex and classes3.dex.
                    String dexName = "_ntcfgss.dat";
                    if (i != 1) {
                        dexName = "_ntcfgss" + i + ".dat";
                    }
                    is = assetManager.open(dexName);
                    String outFile = dexUnzipDir + "/" + dexName.replace("_ntcfgss", "classes").replace(".dat", ".dex");
                    FileOutputStream out = new FileOutputStream(outFile);
                    copyStream(is, out);
                    out.close();
                    is.close();
                    // Each part is made read-only with chmod 444; a failed chmod is only printed
                    // and the loop moves on to the next part.
                    String command = "chmod 444 " + outFile;
                    try {
                        Process process = Runtime.getRuntime().exec(command);
                        process.waitFor();
                        if (process.exitValue() == 0) {
                            System.out.println("File is set to read-only.");
                        } else {
                            System.out.println("Failed to set file to read-only.");
                        }
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The stored values change only after every part is written, so an exception
                // earlier in the loop leaves them stale and forces a full recopy next time.
                ShellPrefs.putLong(context, "_ntcfg_crc", crcEntry);
                ShellPrefs.putLong(context, "sdk_int", (long) sdkIntNow);
                ShellPrefs.putString(context, "incremental", incrementalNow);
            }

            // Runs on every launch where the asset exists, recreating .ntp2.dex and the unzip and
            // opt directories if anything removed them.
            File secDexFile = new File(secDexFileName);
            if (!secDexFile.exists()) {
                secDexFile.createNewFile();
            }

            File tmpfile = new File(unzipDir);
            if (!tmpfile.exists()) {
                tmpfile.mkdirs();
            }
            tmpfile = new File(optDir);
            if (!tmpfile.exists()) {
                tmpfile.mkdirs();
            }

        }
    }

    private boolean hasSplitApks(Context context) {
        // Lists the directory that holds the base APK; more than one entry, as with split APKs
        // beside base.apk, gives true. Before Lollipop the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ApplicationInfo ai = context.getApplicationInfo();
            File baseFile = new File(ai.sourceDir);
            String[] apks = FileUtil.list(baseFile.getParent());
            return apks.length > 1;
        }
        return false;
    }

    private String readUnisecGuard() throws IOException {
        InputStream inputStream = context.getAssets().open("unisec_guard");
        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(isr);
        String result = br.readLine();
        inputStream.close();
        isr.close();
        br.close();
        return result;
    }

    /* drops the primary 64-bit ABI from Build.SUPPORTED_ABIS when the app runs with a 32-bit ABI */
    private void fixSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            String abi0 = abis[0];
            // Trims only when the first ABI is 64-bit, cpuAbi is not, and the native directory
            // doesn't match that first ABI. For example, {arm64-v8a, armeabi-v7a, armeabi} with
            // the app installed as arm becomes {armeabi-v7a, armeabi}.
            if (abi0.contains("64") && !this.cpuAbi.contains("64") && !matchesAbi(context, abi0)) {
                String[] newABI = new String[abis.length - 1];
                int count = 0;
                for (int i = 0; i < abis.length; ++i) {
                    if (!abis[i].equals(abi0)) {
                        newABI[count] = abis[i];
                        count += 1;
                    }
                }
                ReflectUtil.setStaticField(Build.class.getName(), "SUPPORTED_ABIS", newABI);
            }
        }
    }

}
