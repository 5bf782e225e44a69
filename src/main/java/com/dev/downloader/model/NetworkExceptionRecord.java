/*
 * Counts HTTP result codes from downloads twice: once across all hosts and once per host, where
 * the host is what Untitles.getChannelTarget extracts from the URL. Every method is synchronized
 * on the instance, so several tasks can feed the counters. getAll writes both tables into a JSON
 * object and leaves out codes whose count is not positive.
 */
package com.dev.downloader.model;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.Untitles;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网络异常信息记录
 */
public class NetworkExceptionRecord {
    private final SparseIntArray httpCodeMap = new SparseIntArray();
    /**
     * Each host gets its own code-to-count table, created on first use.
     */
    private final HashMap<String, SparseIntArray> hostHttpCodeMap = new HashMap<>();
    private final static int FILES_MAX_CNT = 10;

    /**
     * Counts the task's current httpCode against the given URL.
     */
    public synchronized void append(ItemTask self, String mUrl){
        append(self.httpCode,mUrl);
    }

    public synchronized void append(int code, String mUrl){
        int cur = httpCodeMap.get(code,0);
        cur += 1;
        httpCodeMap.put(code,cur);

        // An empty URL, or one with no host, is still counted in the overall table.
        if (!TextUtils.isEmpty(mUrl)) {
            String host = Untitles.getChannelTarget(mUrl);
            if(TextUtils.isEmpty(host))return;
            SparseIntArray sparseIntArray = hostHttpCodeMap.get(host);
            if (sparseIntArray == null) {
                sparseIntArray = new SparseIntArray();
                hostHttpCodeMap.put(host, sparseIntArray);
            }
            int hostCodeCnt = sparseIntArray.get(code, 0);
            hostCodeCnt++;
            sparseIntArray.put(code, hostCodeCnt);
        }
    }

    /**
     * Moves one count from newCode to originCode in both tables. Example: {500:2} followed by
     * append(404, 500, url) gives {404:1, 500:1}. If newCode had no entry, the default of 1 makes
     * it 0 rather than -1.
     */
    public synchronized void append(int originCode, int newCode, String mUrl){
        int originCodeCnt = httpCodeMap.get(originCode,0);
        originCodeCnt += 1;
        httpCodeMap.put(originCode,originCodeCnt);

        int newCodeCnt = httpCodeMap.get(newCode,1);
        newCodeCnt -= 1;
        httpCodeMap.put(newCode,newCodeCnt);

        if (!TextUtils.isEmpty(mUrl)) {
            String host = Untitles.getChannelTarget(mUrl);
            if(TextUtils.isEmpty(host))return;
            SparseIntArray sparseIntArray = hostHttpCodeMap.get(host);
            if (sparseIntArray == null) {
                sparseIntArray = new SparseIntArray();
                hostHttpCodeMap.put(host, sparseIntArray);
            }
            sparseIntArray.put(originCode, sparseIntArray.get(originCode, 0) + 1);
            sparseIntArray.put(newCode, sparseIntArray.get(newCode, 1) - 1);
        }
    }

    /**
     * Writes "httpcode_info" (host, then code, then count) and "httpcode_num" (overall), with
     * codes as string keys. Any exception is swallowed, leaving jo filled only up to that point.
     */
    public synchronized void getAll(JSONObject jo) {
        try {
            JSONObject hostJo = new JSONObject();
            for (Map.Entry<String, SparseIntArray> entry : hostHttpCodeMap.entrySet()) {
                String host = entry.getKey();
                SparseIntArray value = entry.getValue();

                JSONObject httpFailInfoJo = new JSONObject();
                for (int i = 0; i < value.size(); i++) {
                    int key = value.keyAt(i);
                    int cnt = value.valueAt(i);
                    // Zero counts, which the moving append can leave behind, are skipped.
                    if (cnt > 0) {
                        httpFailInfoJo.putOpt(key + "", cnt);
                    }
                }
                hostJo.putOpt(host, httpFailInfoJo);
            }
            jo.putOpt("httpcode_info", hostJo);

            JSONObject httpCodes = new JSONObject();
            for (int i = 0; i < httpCodeMap.size(); i++) {
                int key = httpCodeMap.keyAt(i);
                int cnt = httpCodeMap.valueAt(i);
                if (cnt > 0) {
                    httpCodes.putOpt(key + "", cnt);
                }
            }
            jo.putOpt("httpcode_num", httpCodes);
        } catch (Exception ignored) {
        }
    }

    public synchronized void clear(){
       // Only the overall table is emptied; the per-host counts stay.
       httpCodeMap.clear();
    }
}
