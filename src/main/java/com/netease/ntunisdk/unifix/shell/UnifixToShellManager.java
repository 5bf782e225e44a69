/*
 * Decides on each request whether a downloaded patch APK may replace the installed app, and
 * exposes that APK's path and new version code and name. When implProxy is not available, the
 * public getters call tryLoadTimed, which times tryLoadPatchFiles; that method runs a fixed chain
 * of checks over two JSON info files in the patch directory and returns false at the first
 * failure. Along the way it writes application_match_failed and base_apk_path back into the patch
 * directory and fills newVersionCode, newVersionName and patchApkPath, which the getters read
 * afterwards. The single lazily created instance holds these fields for every caller.
 */
package com.netease.ntunisdk.unifix.shell;

import android.app.Application;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether the patched APK under the patch dir can be used. It checks the config files,
 * gates, installed version, package and signatures, then checks native libs and loads resources.
 * When implProxy is available, every public getter defers to it instead.
 */
public class UnifixToShellManager {

    /**
     * Stays 0 until the first run whose version code and name both match; it is stored as a long
     * but filled from an int config value.
     */
    private long newVersionCode;
    /**
     * Starts as an empty string so getNewVersionName returns "" rather than null before any load.
     */
    private String newVersionName;

    private static UnifixToShellManager instance;

    /**
     * Set as soon as the new APK is prepared, before the version, package and signature checks. A
     * run that later fails can therefore leave a path here, which is why getPatchApkPath returns
     * it only when the same run succeeds.
     */
    private String patchApkPath = "";

    /**
     * Built with the manager. Whenever isAvailable() is true, the getters take their answers from
     * it and no local patch checks run.
     */
    private final UniFixToShellImplProxy implProxy = new UniFixToShellImplProxy();

    private UnifixToShellManager() {
        newVersionName = "";
    }

    /**
     * Returns true if the directory holds an entry whose name equals any of the given names. For
     * example, names {"arm64-v8a", "armeabi-v7a"} against a directory holding only "armeabi-v7a"
     * give true. The break leaves only the inner loop, but result is never reset, so one hit is
     * enough. A missing directory gives false.
     */
    private static boolean containsAnyFile(String directoryPath, String[] fileNames) {
        Log.i("UnifixToShell", "checkComplete");
        File directory = new File(directoryPath);
        boolean result = false;
        if (directory.exists()) {
            File[] files = directory.listFiles();
            for (String fileName : fileNames) {
                for (File file : files) {
                    if (file.getName().equals(fileName)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }


    // 单例
    public static UnifixToShellManager getInstance() {
        // Creates the instance on the first call; later calls return that same object and its
        // stored fields.
        if (instance == null) {
            instance = new UnifixToShellManager();
        }
        return instance;
    }

    /**
     * Uses elapsedRealtime, which is monotonic, so the logged duration is unaffected by wall-clock
     * changes.
     */
    private boolean tryLoadTimed(Application application) {
        Log.i("UnifixToShell", "tryLoad");
        long currentTimestamp = SystemClock.elapsedRealtime();
        boolean result = tryLoadPatchFiles(application);
        Log.i("UnifixToShell", "tryLoad: " + (SystemClock.elapsedRealtime() - currentTimestamp));
        Log.i("UnifixToShell", "tryLoad isCan: " + result);
        return result;
    }

    /**
     * Nothing is cached, so every call rereads the files and rechecks the signatures. Each failing
     * step only logs. Only the resource load after the ABI check sets result to true.
     */
    private boolean tryLoadPatchFiles(Application application) {
        Log.i("UnifixToShell", "tryLoadPatchFilesInternal");
        boolean result = false;

        String unifixPatchDir = UnifixPatchUtils.getPatchDir(application);
        File unifixDir = new File(unifixPatchDir);

        // With no patch directory, nothing is written and the method returns false.
        if (!unifixDir.exists()) {

            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: unifix dir is not exist");
        } else {
            // 先重置为0, 匹配失败时再写入1
            UnifixPatchUtils.writeInfo(unifixPatchDir, "application_match_failed", 0);

            // A path containing "app_uf" is not recorded, so base_apk_path keeps whatever value
            // was written before.
            String baseApkPath = UnifixPatchUtils.getBaseApkPath(application);
            Log.i("UnifixToShell", "tryLoadPatchFilesInternal baseApkPath : " + baseApkPath);
            if (baseApkPath != null) {
                if (!baseApkPath.contains("app_uf")) {
                    UnifixPatchUtils.writeInfo(unifixPatchDir, "base_apk_path", baseApkPath);
                } else {
                    Log.i("UnifixToShell", "tryLoadPatchFilesInternal baseApkPath . do nothing");
                }
            }


            // Both info files must exist. Their contents are read from the root of the patch
            // directory and must parse as JSON before any key is read.
            boolean hasApkConfigInfo = UnifixPatchUtils.hasApkConfigInfo(application);
            if (!hasApkConfigInfo) {
                Log.w("UnifixToShell", "tryLoadPatchFilesInternal: unifixApkConfig.info file is not exist");
            } else {
                boolean hasOtherInfo = UnifixPatchUtils.hasOtherInfo(application);
                if (!hasOtherInfo) {
                    Log.w("UnifixToShell", "tryLoadPatchFilesInternal: unifixOther.info file is not exist");
                } else {
                    String splitString = File.separator;
                    String unifixApkConfigString = UnifixPatchUtils.readFileText(unifixPatchDir + splitString + "unifixApkConfig.info");
                    boolean isJsonString = UnifixPatchUtils.isJsonString(unifixApkConfigString);
                    if (!isJsonString) {
                        Log.w("UnifixToShell", "tryLoadPatchFilesInternal: config content is not json string");
                    } else {
                        String unifixOtherString = UnifixPatchUtils.readFileText(unifixPatchDir + splitString + "unifixOther.info");
                        isJsonString = UnifixPatchUtils.isJsonString(unifixOtherString);
                        if (!isJsonString) {
                            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: other info content is not json string");
                        } else {
                            // Each flag defaults to 0 when its key is missing. A missing
                            // is_base_version_code lets the chain go on, but a missing
                            // allow_unifix or online_status stops it.
                            int isBaseVersion = UnifixPatchUtils.getIntValue("is_base_version_code", unifixApkConfigString, 0);
                            if (isBaseVersion == 1) {
                                Log.w("UnifixToShell", "tryLoadPatchFilesInternal: is base version code");
                            } else {
                                int allowUnifix = UnifixPatchUtils.getIntValue("allow_unifix", unifixApkConfigString, 0);
                                if (allowUnifix == 0) {
                                    Log.w("UnifixToShell", "tryLoadPatchFilesInternal: not allow unifix");
                                } else {
                                    int onlineStatus = UnifixPatchUtils.getIntValue("online_status", unifixApkConfigString, 0);
                                    if (onlineStatus == 0) {
                                        Log.w("UnifixToShell", "tryLoadPatchFilesInternal: not online status");
                                    } else {
                                        // This status comes from the other-info file, not the
                                        // config, and only the exact value 1 passes.
                                        int unifixStatus = UnifixPatchUtils.getIntValue("unifix_status", unifixOtherString, 0);
                                        if (unifixStatus != 1) {
                                            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: unifix status is not patch success");
                                        } else {
                                            // Both the APK file name and its md5 are required; the
                                            // md5 picks the subdirectory through getNewApkDir.
                                            String newApkName = UnifixPatchUtils.getStringValue("new_apk_name", unifixApkConfigString, "");
                                            if (TextUtils.isEmpty(newApkName)) {
                                                Log.w("UnifixToShell", "tryLoadPatchFilesInternal: newApkName is null");
                                            } else {
                                                String newApkMd5 = UnifixPatchUtils.getStringValue("new_apk_md5", unifixApkConfigString, "");
                                                if (TextUtils.isEmpty(newApkMd5)) {
                                                    Log.w("UnifixToShell", "tryLoadPatchFilesInternal: new apk md5 is null");
                                                } else {
                                                    String apkDirPath = UnifixPatchUtils.getNewApkDir(unifixPatchDir, newApkMd5);
                                                    File apkDir = new File(apkDirPath);
                                                    if (!apkDir.exists()) {
                                                        Log.w("UnifixToShell", "tryLoadPatchFilesInternal: apk dir is not exist");
                                                    } else {
                                                        // A missing split_apk_lib_sum is passed to
                                                        // prepareNewApk as -1.
                                                        int apkLibSum = UnifixPatchUtils.getIntValue("split_apk_lib_sum", unifixOtherString, -1);
                                                        boolean isPrepared = UnifixPatchUtils.prepareNewApk(apkDirPath, newApkName, 1, apkLibSum);
                                                        if (!isPrepared) {
                                                            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: new apk dir is not exist");
                                                        } else {
                                                            // For example, apkDirPath "/p/abc" and newApkName
                                                            // "new.apk" give "/p/abc/new.apk".
                                                            patchApkPath = apkDirPath + splitString + newApkName;
                                                            Log.i("UnifixToShell", "tryLoadPatchFilesInternal result: " + patchApkPath);


                                                            // From here on, every mismatch writes
                                                            // application_match_failed = 1; the earlier failures
                                                            // leave the 0 written at the start. A missing
                                                            // old_apk_version_code reads as -1, which matches
                                                            // only an installed code of -1.
                                                            int oldApkVersionCode = UnifixPatchUtils.getIntValue("old_apk_version_code", unifixApkConfigString, -1);
                                                            int currentAppVersionCode = UnifixPatchUtils.getAppVersionCode(application);
                                                            if (oldApkVersionCode != currentAppVersionCode) {
                                                                Log.w("UnifixToShell", "tryLoadPatchFilesInternal: old version code is different");
                                                                UnifixPatchUtils.writeInfo(unifixPatchDir, "application_match_failed", 1);
                                                            } else {
                                                                String oldApkVersionName = UnifixPatchUtils.getStringValue("old_apk_version_name", unifixApkConfigString, "");
                                                                // An empty or missing version name counts as a
                                                                // mismatch, even if the installed name is also
                                                                // empty.
                                                                if (TextUtils.isEmpty(oldApkVersionName) || !oldApkVersionName.equals(UnifixPatchUtils.getAppVersionName(application))) {
                                                                    Log.w("UnifixToShell", "tryLoadPatchFilesInternal: old version name is different");

                                                                    UnifixPatchUtils.writeInfo(unifixPatchDir, "application_match_failed", 1);
                                                                } else {
                                                                    // Both values are stored before the package and
                                                                    // signature checks, so the getters see them even if
                                                                    // a later check rejects the patch.
                                                                    newVersionCode = UnifixPatchUtils.getIntValue("new_apk_version_code", unifixApkConfigString, -1);
                                                                    newVersionName = UnifixPatchUtils.getStringValue("new_apk_version_name", unifixApkConfigString, "");
                                                                    Log.d("UnifixToShell", "tryLoadPatchFilesInternal: newVersionCode: " + newVersionCode);
                                                                    Log.d("UnifixToShell", "tryLoadPatchFilesInternal: newVersionName: " + newVersionName);
                                                                    // If the new code is -1 or the name is empty, the
                                                                    // chain ends here with no failure flag written, so
                                                                    // application_match_failed stays 0 while the result
                                                                    // is false.
                                                                    if (newVersionCode != -1 && !TextUtils.isEmpty(newVersionName)) {
                                                                        String packageName = UnifixPatchUtils.getStringValue("bundle_identifier", unifixApkConfigString, "");
                                                                        // The config's bundle_identifier must equal the
                                                                        // running app's identifier exactly; empty counts as
                                                                        // a mismatch.
                                                                        if (TextUtils.isEmpty(packageName) || !packageName.equals(UnifixPatchUtils.getBundleIdentifier(application))) {
                                                                            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: package name is different");

                                                                            UnifixPatchUtils.writeInfo(unifixPatchDir, "application_match_failed", 1);
                                                                        } else {
                                                                            String signatureMd5 = UnifixPatchUtils.getStringValue("sign_md5", unifixApkConfigString, "");
                                                                            if (TextUtils.isEmpty(signatureMd5)) {
                                                                                Log.w("UnifixToShell", "tryLoadPatchFilesInternal: sign md5 is null");

                                                                                UnifixPatchUtils.writeInfo(unifixPatchDir, "application_match_failed", 1);
                                                                            } else {
                                                                                // The single expected digest is wrapped in a list
                                                                                // because checkSignature takes a list. The MD5 check
                                                                                // and the SHA1 check that follows must both pass.
                                                                                List<String> md5SignatureList = new ArrayList<>();
                                                                                md5SignatureList.add(signatureMd5);
                                                                                boolean isCheckMd5Signature = UnifixPatchUtils.checkSignature(application, md5SignatureList, "MD5");
                                                                                if (!isCheckMd5Signature) {
                                                                                    Log.w("UnifixToShell", "tryLoadPatchFilesInternal: sign md5 is not match");

                                                                                    UnifixPatchUtils.writeInfo(unifixPatchDir, "application_match_failed", 1);
                                                                                } else {
                                                                                    String signatureSha1 = UnifixPatchUtils.getStringValue("sign_sha1", unifixApkConfigString, "");
                                                                                    if (TextUtils.isEmpty(signatureSha1)) {
                                                                                        Log.w("UnifixToShell", "tryLoadPatchFilesInternal: sign sha1 is null");
                                                                                        UnifixPatchUtils.writeInfo(unifixPatchDir, "application_match_failed", 1);
                                                                                    } else {
                                                                                        List<String> sha1SignatureList = new ArrayList<>();
                                                                                        sha1SignatureList.add(signatureSha1);
                                                                                        boolean isCheckSha1Signature = UnifixPatchUtils.checkSignature(application, sha1SignatureList, "SHA1");
                                                                                        if (!isCheckSha1Signature) {
                                                                                            Log.w("UnifixToShell", "tryLoadPatchFilesInternal: sign sha1 is not match");
                                                                                            UnifixPatchUtils.writeInfo(unifixPatchDir, "application_match_failed", 1);
                                                                                        } else {
                                                                                            // The same path as patchApkPath; it is rechecked
                                                                                            // because the file could have gone since
                                                                                            // preparation.
                                                                                            String directoryResources = apkDirPath + splitString + newApkName;

                                                                                            File directoryFile = new File(directoryResources);
                                                                                            if (!directoryFile.exists()) {
                                                                                                Log.w("UnifixToShell", "tryLoadPatchFilesInternal: directoryResources is not exist");
                                                                                            } else {
                                                                                                // The native-lib check runs first, so a rejected patch
                                                                                                // has loaded no resources into the running app.
                                                                                                String directorySo = apkDirPath + splitString + "lib";
                                                                                                directoryFile = new File(directorySo);
                                                                                                if (!directoryFile.exists()) {
                                                                                                    Log.w("UnifixToShell", "tryLoadPatchFilesInternal: directorySo is not exist");
                                                                                                } else {
                                                                                                    // One ABI folder under lib that matches any ABI the
                                                                                                    // device supports is enough.
                                                                                                    String[] supportedAbis = Build.SUPPORTED_ABIS;
                                                                                                    boolean isContains = containsAnyFile(directorySo, supportedAbis);
                                                                                                    if (!isContains) {
                                                                                                        Log.w("UnifixToShell", "tryLoadPatchFilesInternal: not can load native library");
                                                                                                    } else if (!UniHotFixResourceLoader.loadResources(application, directoryResources)) {
                                                                                                        Log.w("UnifixToShell", "tryLoadPatchFilesInternal: not can load resources");
                                                                                                    } else {
                                                                                                        result = true;
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }

                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        // The only true result comes from the branch above; every other path returns false.
        return result;
    }


    // 获取新版本的VersionCode
    public long getNewVersionCode() {
        // Without the proxy this returns what the last local run stored, which is 0 before any run
        // and may come from a run that then failed.
        if (implProxy.isAvailable()) {
            return implProxy.getNewVersionCode();
        }
        return newVersionCode;
    }

    // 获取新版本的VersionName
    public String getNewVersionName() {
        if (implProxy.isAvailable()) {
            return implProxy.getNewVersionName();
        }
        return newVersionName;
    }

    // 获取热修包的APK路径
    public String getPatchApkPath(Application application) {
        if (implProxy.isAvailable()) {
            return implProxy.getPatchApkPath();
        }
        // Runs the whole check chain on every call and returns "" unless that run succeeded.
        return tryLoadTimed(application) ? patchApkPath : "";
    }

    // 当前热修包能否被加载
    public boolean canLoadPatch(Application application) {
        if (implProxy.isAvailable()) {
            return implProxy.canLoadPatch();
        }
        // Also reruns the chain, so calling this and getPatchApkPath repeats the file reads, the
        // signature checks and the resource load.
        return tryLoadTimed(application);
    }
}
