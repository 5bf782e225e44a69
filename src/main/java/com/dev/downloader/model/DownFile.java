/*
 * DownFile holds one file of a download job owned by a BaseModel: its source URL, resolved target
 * and temporary paths, byte range or size, expected hash or etag, priority and mirror choice. The
 * two newInstance factories build it from a JSON object or a string row. They resolve relative
 * URLs and paths against the base, pick a tmp path and infer a subtype that may set the job type;
 * split builds its parts through the row form. During a download, onDlStart prepares the tmp
 * file's directory, data goes to tmpfilepath (or the merged tmp file), and onDlFinish renames it
 * to the final path and records the file as correct. dlFinished checks an existing final file by
 * size and hash once and caches that verdict until resetDlState or onDlFinish changes it; the
 * static tmp directories are shared by all instances and filled lazily from the app context.
 */
package com.dev.downloader.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.exception.InvalidParamException;
import com.dev.downloader.io.DigestIo;
import com.dev.downloader.io.ParamFileIo;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * download individual file
 */
public class DownFile implements Cloneable {
    /**
     * Folder under the client directory in which createSingleMergeFile places merged whole files.
     */
    public static final String MERGED_FOLDER_NAME = "OrbitMergedFiles";

    private static final String TAG = DownFile.class.getSimpleName();

    /**
     * Owning job model: supplies root URI and path, hash function, priority and the rammode,
     * useTmpDir, mergefileblock and renew flags that most methods consult.
     */
    public BaseModel base;

    /**
     * individual fileUrl
     */
    public String targeturl;
    /**
     * local path
     */
    public String filepath;
    /**
     * Path as given in the params before it is resolved against base.rootpath; string4Hash uses
     * this form, so that string does not depend on the resolved location.
     */
    public String filepathOrigin;
    /**
     * local download tmp path
     */
    public String tmpfilepath;
    /**
     * start offset
     */
    public long first;
    /**
     * end offset
     */
    public long last;
    /**
     * total length
     */
    private long size;
    /**
     * given hash
     */
    public String hash;
    /**
     * given etag
     */
    public String etag, historyListKey;
    /**
     * mirror index, < 0 for illegal, default -1
     */
    private short mirrorIndex = -1;
    /**
     * Created on the first real change in setMirrorIndex and told about each new non-negative
     * index; split copies mirrorIndex without touching it, so parts keep a null mirrorBit.
     */
    public MirrorBit mirrorBit = null;
    /**
     * priority, larger is higher
     */
    public short priority;
    /**
     * set when priority is above 5, default false
     */
    public boolean preemptive = false;
    /**
     * Cached verdict on the final file: None means not checked yet; dlFinished fills it once,
     * onDlFinish sets Correct (or None after a failed rename) and resetDlState clears it.
     */
    private DfOgState ogDownloaded = DfOgState.None;

    /**
     * Created on first use by localDlHash or localOgHash and reused afterwards.
     */
    private DigestIo digest;
    public String cachedLocalDlHash, cachedLocalOgHash;
    /**
     * Zero means not yet computed, so simpleHashCode recomputes whenever the hash itself happens
     * to be zero.
     */
    public int cachedHashCode;

    /**
     * hash func
     */
    public Chf chf;

    /**
     * sub download type parsed from url
     */
    public DownloadType subType;

    // Decompression fields
    public long decompressSize = 0; // Expected size after decompression

    // For merging mode
    public String wholefilepath;
    /**
     * Merged-mode paths, set by createSingleMergeFile and cleared by resetSingleMergeFile; while
     * set and mergefileblock is on, onDlStart and onDlFinish use them instead of filepath and
     * tmpfilepath.
     */
    public String tmpwholefilepath;

    // tmp folder
    public static File intTmpDir = null;
    /**
     * Static and shared by all instances; stays null when storage is unavailable, and
     * newTmpFilePath then falls back to the target's own directory.
     */
    public static File extTmpDir = null;

    /**
     * Holds the /data/data/<package>/files form and the real getFilesDir path; the second entry
     * stays null when getFilesDir returned null.
     */
    private static String[] intDirPrefix = null;

    /**
     * Called from the constructor; each directory is looked up only while still null, so a failed
     * lookup is retried by the next instance. Any Throwable, such as a missing context, is printed
     * and leaves the fields as they were.
     */
    public static void setupTmpDir(BaseModel model) {
        try {
            if (null == extTmpDir) {
                extTmpDir = ContextRef.getInstance(null).get().getExternalFilesDir(null);
                if (null != extTmpDir) {
                    extTmpDir = new File(extTmpDir, "com.unisdk.orbit");
                }
            }
            if (null == intTmpDir) {
                String packageName = ContextRef.getInstance(null).get().getPackageName();
                intTmpDir = ContextRef.getInstance(null).get().getFilesDir();
                intDirPrefix = new String[]{"/data/data/" + packageName + "/files", null};
                if (null != intTmpDir) {
                    intDirPrefix[1] = intTmpDir.getPath();
                    intTmpDir = new File(intTmpDir, "com.unisdk.orbit");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public DownFile(BaseModel base) {
        this.base = base;
        setupTmpDir(base);
    }

    public static DownFile newInstance(BaseModel base, JSONObject param, short pri) throws InvalidParamException {
        DownFile df = new DownFile(base);
        String url = param.optString("targeturl");
        if (null != base.rooturi && !url.contains(base.rooturi.toString()) && !url.startsWith("http")) {
            df.targeturl = Uri.withAppendedPath(base.rooturi, url).toString();
        } else {
            df.targeturl = param.optString("targeturl");
        }
        df.targeturl = Untitles.getEncodedUrl(df.targeturl);
        df.filepath = param.optString("filepath");
        if (param.has("size") || param.has("first") || param.has("last")) {
            df.size = Untitles.get(param.optString("size", "-1"));
            df.first = Untitles.get(param.optString("first", "-1"));
            df.last = Untitles.get(param.optString("last", "-1"));
        } else {
            throw new InvalidParamException("invalid downfile param: size or first/last must exist");
        }
        if (param.has("hash") || param.has("md5")) {
            df.chf = base.chf;
            // "hash" wins over "md5"; the special value "etag" means the file is checked by etag,
            // so the etag key is read as well.
            df.hash = param.optString("hash", param.optString("md5"));
            if (Untitles.equalsIgnoreCase(df.hash, "etag")) {
                df.etag = param.optString("etag");
            }
        } else {
            throw new InvalidParamException("invalid downfile param: hash or md5 must exist");
        }

        df.filepathOrigin = df.filepath;
        File file;
        // A filepath that does not already contain rootpath is placed under it; the test is a
        // substring match, not a prefix match.
        if (!df.filepathOrigin.contains(base.rootpath)) {
            file = new File(base.rootpath, df.filepathOrigin);
        } else {
            file = new File(df.filepathOrigin);
        }
        // Handle external files URI
        if (file.getPath().startsWith("automated" + File.separator)) {
            file = new File(ContextRef.getInstance(null).get().getExternalFilesDir(null), file.getPath());
        }
        df.filepath = file.getPath();
        // Must run after filepath, size, first and last are set: it fixes cachedHashCode from
        // them, so later changes to those fields do not change the tmp name.
        df.newTmpFilePath();
        df.subType = DownloadTypeUtil.parseType(df.targeturl);
        // The first file whose URL yields a recognised subtype sets the job type while it is still
        // None.
        if (DownloadType.None == base.getType() && DownloadType.Other != df.subType) {
            base.type = df.subType;
        }

        // Priority is capped at BaseModel.getMaxPriority; anything above 5 is marked preemptive.
        df.priority = (short) Math.min(param.optInt("priority", pri), BaseModel.getMaxPriority());
        df.preemptive = df.priority > 5;

        // Parse decompression size
        df.decompressSize = param.optLong("decompress_size", 0);

        return df;
    }

    /**
     * Row form with columns url, first, last, size, hash, filepath and an optional seventh column
     * holding an etag or a decompress size. Fewer than six columns or a non-numeric first, last or
     * size makes the parsing throw.
     */
    public static DownFile newInstance(BaseModel base, String[] param, short pri) {
        DownFile df = new DownFile(base);
        if (null != base.rooturi && !param[0].contains(base.rooturi.toString()) && !param[0].startsWith("http")) {
            df.targeturl = Uri.withAppendedPath(base.rooturi, param[0]).toString();
        } else {
            df.targeturl = param[0];
        }
        df.targeturl = Untitles.getEncodedUrl(df.targeturl);
        df.first = Long.parseLong(param[1]);
        df.last = Long.parseLong(param[2]);
        // An empty size column is treated as 0 and records dlListError, which checkDlList reports
        // later; the row is still built, and the caller's array is modified.
        if (TextUtils.isEmpty(param[3])) {
            param[3] = "0";
            base.dlListError = "invalid param [size], [first-last] or [size] must set one";
        }
        df.size = Long.parseLong(param[3]);
        // All three negative means size 0; all three zero becomes first = last = -1, so neither
        // range mode nor a size applies.
        if (0 > df.first && 0 > df.last && 0 > df.size) {
            df.size = 0;
        }
        if (0 == df.first && 0 == df.last && 0 == df.size) {
            df.last = -1;
            df.first = -1;
        }
        df.chf = base.chf;
        df.hash = param[4];
        // etag support
        if (Untitles.equalsIgnoreCase(df.hash, "etag") && param.length > 6 && !base.isrenew) {
            // The etag column is ignored when the job is renewing.
            df.etag = param[6];
        }
        df.filepathOrigin = param[5];

        File file;
        if (!df.filepathOrigin.contains(base.rootpath)) {
            file = new File(base.rootpath, df.filepathOrigin);
        } else {
            file = new File(df.filepathOrigin);
        }
        // Handle external files URI
        if (file.getPath().startsWith("automated" + File.separator)) {
            file = new File(ContextRef.getInstance(null).get().getExternalFilesDir(null), file.getPath());
        }
        df.filepath = file.getPath();
        df.newTmpFilePath();
        df.subType = DownloadTypeUtil.parseType(df.targeturl);
        if (DownloadType.None == base.getType() && DownloadType.Other != df.subType) {
            base.type = df.subType;
        }

        // Unlike the JSON form, the row priority is not capped.
        df.priority = pri;
        df.preemptive = df.priority > 5;

        // Parse decompression size; in a file checked by etag column 6 is the etag
        if (param.length >= 7 && !TextUtils.isEmpty(param[6]) && !Untitles.equalsIgnoreCase(df.hash, "etag")) {
            try {
                // A malformed value becomes 0, which check rejects when decompression is required.
                df.decompressSize = Long.parseLong(param[6]);
            } catch (NumberFormatException e) {
                df.decompressSize = 0;
            }
        }

        return df;
    }

    // Generate tmp download folder path
    private void newTmpFilePath() {
        if (!base.useTmpDir) {
            File file = new File(filepath);
            tmpfilepath = new File(file.getParentFile(), tmpFileName()).getPath();
        } else if (inInternalFile(filepath) && null != intTmpDir) {
            tmpfilepath = new File(intTmpDir, base.client + File.separator + tmpFileName()).getPath();
        } else if (null != extTmpDir) {
            tmpfilepath = new File(extTmpDir, base.client + File.separator + tmpRetryFileName()).getPath();
        } else {
            File file = new File(filepath);
            tmpfilepath = new File(file.getParentFile(), tmpFileName()).getPath();
        }
    }

    /**
     * Splits this file into count range parts (count of 2 or more): middle and last parts get
     * minLengthSuggest / count bytes and the first part takes the rest. E.g. size 1000, count 4,
     * suggest 600: dlLen 150, partLen 550, ranges 0-550, 550-700, 700-850, 850-1000. Parts carry
     * hash NotMD5, size -1 and base.priority; the first reuses this file's tmpfilepath, the others
     * write slice files named after filepath and their range.
     */
    public DownFile[] split(int count, long minLengthSuggest) {
        DownFile[] downFiles = new DownFile[count];

        long len = this.size();
        long dlLen = minLengthSuggest / count;
        long partLen = len - dlLen * (count - 1);

        long first = Math.max(0, this.first);
        long last = first + partLen;
        downFiles[0] = newInstance(base, new String[]{targeturl, "" + first, "" + last, "-1", "NotMD5", tmpfilepath}, base.priority);
        long preLast = last;

        for (int i = 1; i < count - 1; i++) {
            first = preLast;
            last = first + dlLen;
            downFiles[i] = newInstance(base, new String[]{targeturl, "" + first, "" + last, "-1", "NotMD5",
                    filepath + "-slice-" + first + "-" + last + ".orbit.tmp"}, base.priority);
            preLast = last;
        }

        first = preLast;
        // Computing the end from the start plus the full length makes the last part absorb any
        // rounding from the division.
        last = Math.max(0, this.first) + len;
        downFiles[count - 1] = newInstance(base, new String[]{targeturl, "" + first, "" + last, "-1", "NotMD5",
                filepath + "-slice-" + first + "-" + last + ".orbit.tmp"}, base.priority);

        for (DownFile df : downFiles) {
            // Assigned directly rather than through setMirrorIndex, so parts start on the same
            // mirror without a mirrorBit.
            df.mirrorIndex = mirrorIndex; // copy mirror index
        }
        return downFiles;
    }

    /**
     * create downloadfile array according to url-strings passed
     *
     * @throws InvalidParamException
     */
    public static List<DownFile> newInstances(BaseModel base, JSONObject param) throws InvalidParamException {
        List<DownFile> list = new LinkedList<>();

        short pri = (short) param.optInt("priority", BaseModel.getDefaultPriority());
        // batch mode "downfile"
        JSONArray array = param.optJSONArray("downfile");
        if (null != array && array.length() > 0) {
            for (int i = 0; i != array.length(); ++i) {
                JSONObject jobj = array.optJSONObject(i);
                if (null != jobj) {
                    DownFile df = newInstance(base, jobj, pri);
                    list.add(df);
                }
            }
        }
        // batch mode "filelist"
        if (!TextUtils.isEmpty(base.dltFilelist) && !base.withBatch) {
            // downfile list update massively
            File filelist = new File(base.dltFilelist);
            if (filelist.isFile() && 0 < filelist.length()) {
                new ParamFileIo().read(base, pri, filelist, list);
            }
        } else if (param.has("downlist")) {
            // downfile list update massively
            JSONObject downlistParam = param.optJSONObject("downlist");
            if (null != downlistParam) {
                String paramFilelist = downlistParam.optString("filelist");
                File filelist = new File(paramFilelist);
                int count = downlistParam.optInt("count");
                int offset = downlistParam.optInt("offset");
                if (filelist.isFile() && 0 < filelist.length()) {
                    new ParamFileIo().read(base, filelist, list, offset, count, pri);
                }
            }
        }
        return list;
    }

    // check param filelist or count & offset
    public static String checkDlList(BaseModel base, JSONObject param, int len) {
        String errMsg = null;
        JSONObject downlistParam = param.optJSONObject("downlist");
        if (null != downlistParam) {
            int count = downlistParam.optInt("count");
            int offset = downlistParam.optInt("offset");
            if (count <= 0 || count - offset > len) {
                errMsg = "invalid [count] in downlist";
                LogUtil.e(TAG, errMsg);
            }
            if (offset < 0) {
                errMsg = "invalid [offset] in downlist";
                LogUtil.e(TAG, errMsg);
            }
            if (!TextUtils.isEmpty(base.dlListError)) {
                errMsg = base.dlListError;
                LogUtil.e(TAG, errMsg);
            }
        }
        return errMsg;
    }

    /**
     * Returns "" when valid; each failing rule overwrites errMsg, so the last failing rule is
     * reported, with toString appended and logged. It also changes state: when both last and size
     * are positive, size is dropped to -1 so that range mode applies.
     */
    public String check() {
        String errMsg = "";
        if (first >= last && 0 <= last) {
            errMsg = "invalid param [first], [first] must be smaller than [last]";
        }
        if (0 < last && 0 > first) {
            errMsg = "invalid param [first], [first] and [last] should not be less than 0 either";
        }
        if (0 < last && 0 < size) {
            LogUtil.i(TAG, "invalid param [last], [first-last] mode should not work with [size]");
            size = -1;
        }
        if (TextUtils.isEmpty(targeturl)) {
            errMsg = "invalid param [targeturl]: " + targeturl + " must be a valid url";
        }
        if (!targeturl.startsWith("http")) {
            errMsg = "invalid param [targeturl]: url https is required";
        }
        if (TextUtils.isEmpty(filepath) && !base.rammode) {
            errMsg = "invalid param [filepath]";
        }
        if (isListType() && isFirstLastType()) {
            errMsg = "invalid param [first/last], list mode not support [first/last] mode";
        }
        if (isFirstLastType() && (DownloadType.Update == subType || DownloadType.List == subType)) {
            errMsg = "[" + targeturl + "] may be list type url, but first/last set";
        }
        // Check decompression parameters
        if (base.needDecompress() && decompressSize <= 0) {
            errMsg = "invalid param [decompress_size], must be positive when [decompress_type] is set";
        }
        if (!TextUtils.isEmpty(errMsg)) {
            errMsg += ": " + DownFile.this.toString();
            LogUtil.e(TAG, errMsg);
        }
        return errMsg;
    }

    /**
     * Range length when last > first, e.g. first 100 and last 400 give 300; otherwise the given
     * size, which may be -1 or 0.
     */
    public long size() {
        if (last > first) {
            return last - first;
        } else {
            return size;
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    public short getMirrorIndex() {
        return mirrorIndex;
    }

    /**
     * Acts only on a change; mirrorBit is created even for a negative index, but only non-negative
     * indexes are set in it.
     */
    public void setMirrorIndex(short mirrorIndex) {
        if (mirrorIndex != this.mirrorIndex) {
            this.mirrorIndex = mirrorIndex;
            if (null == mirrorBit) {
                mirrorBit = new MirrorBit();
            }
            if (this.mirrorIndex >= 0) {
                mirrorBit.set(this.mirrorIndex);
            }
        }
    }

    // range mode: first/last set without size
    public boolean isFirstLastType() {
        // E.g. size -1, first 0, last 500 is range mode; the same range with size 500 is not.
        return 0 >= size && last > first;
    }

    /**
     * File.delete also returns false when the file does not exist, so in that case too the tmp
     * path switches to the retry name in the same directory.
     */
    public void tryDeleteTmp() {
        File tmp = new File(tmpfilepath);
        boolean delete = tmp.delete();
        LogUtil.i(TAG, "del tmp file:" + tmpfilepath + ":" + delete);
        if (!delete) {
            changeTmp();
        }
    }

    // Use retry tmp file
    private void changeTmp() {
        File file = new File(tmpfilepath);
        tmpfilepath = new File(file.getParentFile(), tmpRetryFileName()).getPath();
    }

    /**
     * True when the tmp file holds any bytes.
     */
    public boolean dlParted() {
        return 0 < tmpFileLength();
    }

    public long tmpFileLength() {
        File tmp = new File(tmpfilepath);
        if (tmp.isFile()) {
            return tmp.length();
        }
        return 0;
    }

    public long fmFileLength() {
        // Does not support decompressed size
        File formal = new File(filepath);
        if (formal.isFile()) {
            return formal.length();
        }
        return 0;
    }

    /**
     * Returns true for list files without a known etag, whenever decompression is needed, or when
     * the job is in renew or ram mode.
     */
    public boolean isRenew() {
        // Re-download list when no etag is known
        if (isListType() && TextUtils.isEmpty(etag)) {
            return true;
        }
        // Re-download for decompression
        if (base.needDecompress()) {
            return true;
        }
        return base.isrenew || base.rammode;
    }

    /**
     * Returns false for renew and list files. Otherwise the final file is checked once: a positive
     * expected size must match its length, and a real hash (not empty or NotMD5) must match the
     * local digest. Later calls return the cached verdict even if the file changes.
     */
    public boolean dlFinished() {
        if (isRenew() || isListType()) {
            return false;
        }

        // local file exists with equal size and matching hash
        if (DfOgState.None == ogDownloaded) {
            File file = new File(filepath);
            if (file.isFile()) {
                // Validate data correctness
                boolean success = true;
                long expectedSize = size();
                if (0 < expectedSize && expectedSize != file.length()) {
                    success = false;
                }
                if (success) {
                    if (!TextUtils.isEmpty(hash) && !"NotMD5".equalsIgnoreCase(hash)) {
                        if (!isHashEquals(localOgHash())) {
                            success = false;
                        }
                    }
                }
                ogDownloaded = (success) ? DfOgState.Correct : DfOgState.Invalid;
            } else {
                ogDownloaded = DfOgState.Invalid;
            }
        }
        return DfOgState.Correct == ogDownloaded;
    }

    /**
     * try to get default etag value according to url/hash
     *
     * @param keyPrefix key prefix for the stored etag, targeturl if empty
     */
    public void matchLocalEtag(String keyPrefix) {
        if (Untitles.equalsIgnoreCase(etag, "AUTO")) {
            if (TextUtils.isEmpty(keyPrefix)) {
                keyPrefix = targeturl;
            }
            File file = new File(filepath);
            // Verify file correctness
            long expectedSize = size();
            boolean isFile = file.isFile();
            boolean finished = isFile && (0 >= expectedSize || expectedSize == file.length());
            String ogHash = null;
            if (isFile) {
                ogHash = localOgHash();
            }
            // isHashEquals passes on its own for an empty, NotMD5 or etag expected hash, so only a
            // real expected hash can clear finished here.
            if (isFile && !TextUtils.isEmpty(ogHash) && !"NotMD5".equalsIgnoreCase(ogHash)) {
                if (!isHashEquals(localOgHash())) {
                    finished = false;
                }
            }
            if (!finished) {
                etag = "";
            } else {
                String urlHistory = keyPrefix + ogHash;
                String etagB64 = SpUtil.getString(urlHistory, "");
                if (!TextUtils.isEmpty(etagB64)) {
                    try {
                        etag = new String(Base64.decode(etagB64, Base64.NO_WRAP));
                        this.historyListKey = urlHistory;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, e + "");
                    }
                } else {
                    etag = "";
                }
            }
        }
    }

    /**
     * Creates the parent of whichever tmp file will be written; a list file's old tmp is deleted
     * so it is fetched from the start.
     */
    public void onDlStart() {
        if (!base.rammode) {
            boolean useMerge = base.mergefileblock && !TextUtils.isEmpty(tmpwholefilepath);
            File tmp = new File(useMerge ? tmpwholefilepath : tmpfilepath);
            Untitles.mkdir(tmp.getParentFile());
            // List files are always downloaded anew
            if (isListType()) {
                tmp.delete();
            }
        } else {
            LogUtil.i(TAG, "no mkdir in rammode");
        }
    }

    public void onDlError() {
    }

    /**
     * Merged paths are used only when both are set. If no tmp file exists, or in ram mode, renamed
     * stays true and the file is still marked Correct.
     */
    public void onDlFinish() {
        boolean renamed = true;
        if (!base.rammode) {
            boolean useMerge = base.mergefileblock && !TextUtils.isEmpty(tmpwholefilepath)
                    && !TextUtils.isEmpty(wholefilepath);
            File formal = new File(useMerge ? wholefilepath : filepath);
            File tmp = new File(useMerge ? tmpwholefilepath : tmpfilepath);
            if (formal.isFile() && formal.length() > 0) {
                LogUtil.i(TAG, "[" + formal + "] already exist");
            }
            if (tmp.isFile()) {
                if (base.useTmpDir) {
                    // With useTmpDir the tmp file lives elsewhere, so the final directory may not
                    // exist yet.
                    Untitles.mkdir(formal.getParentFile());
                }
                // An existing formal file is only logged. A failed rename leaves the state unset.
                renamed = tmp.renameTo(formal);
                if (!renamed) {
                    LogUtil.e(TAG, "rename failed: " + tmp + " -> " + formal);
                }
            }
        } else {
            LogUtil.i(TAG, "no rename in rammode");
        }
        // Final correct state
        ogDownloaded = renamed ? DfOgState.Correct : DfOgState.None;
    }

    public void resetDlState() {
        ogDownloaded = DfOgState.None;
    }

    /**
     * etag, NotMD5, empty hash will return true
     */
    public boolean isHashEquals(String hashValue) {
        return TextUtils.isEmpty(hash) || "NotMD5".equalsIgnoreCase(hash) ||
                "etag".equalsIgnoreCase(hash) || ((null != hashValue) &&
                (hash.toLowerCase(Locale.US)).equals(hashValue.toLowerCase(Locale.US)));
    }

    /**
     * A non-positive expected size always passes; a missing file has length 0.
     */
    private boolean isSizeEqual(String filePath) {
        long expectedSize = size();
        File file = new File(filePath);
        return 0 >= expectedSize || expectedSize == file.length();
    }

    public boolean isDlSizeEqual() {
        return isSizeEqual(tmpfilepath);
    }

    /**
     * Delegates to DigestIo on each call; the result is stored in cachedLocalDlHash but recomputed
     * every time.
     */
    public String localDlHash() {
        if (null == digest) {
            digest = new DigestIo(this);
        }
        cachedLocalDlHash = digest.digestDl();
        return cachedLocalDlHash;
    }

    public String localOgHash() {
        if (null == digest) {
            digest = new DigestIo(this);
        }
        cachedLocalOgHash = digest.digestOg();
        return cachedLocalOgHash;
    }

    /**
     * Name of the tmp file, built from simpleHash plus ".orbit.tmp".
     */
    private String tmpFileName() {
        return simpleHash() + ".orbit.tmp";
    }

    private String tmpRetryFileName() {
        return simpleHash()  + "rty" + ".orbit.tmp";
    }

    /**
     * Eight hex digits of the cached hash plus the target file name, e.g. 0x1a2b3c4d and
     * /a/b/c.bin give "1a2b3c4d-c.bin".
     */
    public String simpleHash() {
        if (0 == cachedHashCode) {
            simpleHashCode();
        }
        return String.format("%08x", cachedHashCode) + "-"  + new File(filepath).getName();
    }

    /**
     * xxHash32 over the URL without its query, the resolved filepath, size, first and last; URLs
     * differing only in their query therefore share tmp names. Computed once and then reused.
     */
    public int simpleHashCode() {
        if (0 == cachedHashCode) {
            cachedHashCode = HashUtil.calculateXxhash32(Untitles.removeQueryEfficiently(targeturl) + "-" + filepath + "-" +
                    size + "-" + first + "-" + last);
        }
        return cachedHashCode;
    }

    /**
     * Uses the full URL and the unresolved filepathOrigin, unlike simpleHashCode.
     */
    public String string4Hash() {
        return targeturl + "-" + filepathOrigin + "-" + size + "-" + first + "-" + last;
    }

    public boolean isOtherType() {
        return DownloadType.Other == subType || base.isOtherType();
    }

    // a list subtype (Update or List) counts as list type unless base is other or patch type
    public boolean isListType() {
        return base.isListType() ||
                (!base.isOtherType() && !base.isPatchType() && (DownloadType.Update == subType || DownloadType.List == subType));
    }

    public boolean isListSubType() {
        // Looks only at the subtype, unlike isListType, which also consults the base type.
        return DownloadType.Update == subType || DownloadType.List == subType;
    }

    public boolean isPatchType() {
        // Base patch type always counts; otherwise one of the patch subtypes counts unless the
        // base is other or list type.
        return base.isPatchType() ||
                (!base.isOtherType() && !base.isListType() && (DownloadType.Gdl == subType ||
                        DownloadType.Gph == subType || DownloadType.Gsf == subType ||
                        DownloadType.Patch == subType));
    }

    @Override
    public String toString() {
        return "[" +
                "targeturl='" + targeturl + '\'' +
                ", filepath='" + filepath + '\'' +
                ", size=" + size +
                ", first=" + first +
                ", last=" + last +
                ", hash='" + hash + '\'' +
                ", etag='" + etag + '\'' +
                ", mirrorIndex=" + mirrorIndex +
                ", downloadid='" + base.downloadid + '\'' +
                ']';
    }

    /**
     * Puts the merged file under extTmpDir (or the external files dir) plus client and
     * MERGED_FOLDER_NAME. Its name is eight hex digits of String.hashCode over simpleHash,
     * mergespace and mergemax, so the same file and merge settings map to the same path, with a
     * ".orbit.tmp" partner. Exceptions are logged, and the result reports whether wholefilepath is
     * set.
     */
    public boolean createSingleMergeFile() {
        String parentDir = null;
        if (null != extTmpDir) {
            parentDir = extTmpDir.getPath();
        }
        try {
            if (TextUtils.isEmpty(parentDir)) {
                if (null != ContextRef.getInstance(null)) {
                    // Use external storage for merge file
                    parentDir = ContextRef.getInstance(null).get().getExternalFilesDir(null).getPath();
                }
            }
            File parentFile = new File(parentDir, base.client + File.separator + MERGED_FOLDER_NAME);
            parentDir = parentFile.getPath();
            String wholeFileName = simpleHash() + "_" + base.mergespace + "_" + base.mergemax;
            wholeFileName = String.format("%08x", wholeFileName.hashCode());
            wholefilepath = new File(parentDir, wholeFileName).getPath();
            tmpwholefilepath = wholefilepath + ".orbit.tmp";
            Untitles.mkdir(parentFile);
        } catch (Exception e) {
            LogUtil.e(TAG, e + "");
        }
        return !TextUtils.isEmpty(wholefilepath);
    }

    /**
     * Deletes both merged files and clears the paths, so onDlStart and onDlFinish fall back to the
     * per-file paths.
     */
    public void resetSingleMergeFile() {
        if (!TextUtils.isEmpty(wholefilepath)) {
            new File(wholefilepath).delete();
        }
        if (!TextUtils.isEmpty(tmpwholefilepath)) {
            new File(tmpwholefilepath).delete();
        }
        wholefilepath = null;
        tmpwholefilepath = null;
    }

    // Check if file is in internal storage
    private boolean inInternalFile(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return false;
        }
        if (null == intDirPrefix) {
            return false;
        }
        for (String str : DownFile.intDirPrefix) {
            if (null != str && filepath.contains(str)) {
                return true;
            }
        }
        return false;
    }
}
