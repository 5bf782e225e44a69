package com.netease.pushclient;

import com.netease.push.utils.PushLog;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the push SDK's report sender (com.netease.pushclient.UploadUtil): posts each report as
 * JSON, on a background thread, to the URL in the system property ngpush.report.url (a placeholder
 * host when it is not set).
 */
public class UploadUtil {
    public static final String URL_PROPERTY = "ngpush.report.url";
    private static final String TAG = "NGPush_UploadUtil";
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ngpush-report");
        t.setDaemon(true);
        return t;
    });

    public static void SendRequest(JSONObject param) {
        final String url = System.getProperty(URL_PROPERTY, "https://ngpush-report.example/report");
        final byte[] body = param.toString().getBytes(StandardCharsets.UTF_8);
        SENDER.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                PushLog.d(TAG, "report " + param + " -> " + c.getResponseCode());
                c.disconnect();
            } catch (IOException e) {
                PushLog.e(TAG, "report " + param + " failed: " + e);
            }
        });
    }
}
