/*
 * Sends HTTP requests through queues shared by name. addItem runs an item either on the queue's
 * single worker thread, which keeps bSync items in order, or on the shared cached pool. process
 * repeats send until it gets any response or runs out of leftRetry. An item that ends without a
 * response either hands "" to its callback or goes into failed, which checkResend empties and
 * queues again.
 */
package com.netease.ntunisdk.base.utils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Named queues of HTTP requests. An item with bSync is sent in turn on its queue's own thread,
 * any other at once on the shared pool. A request that gets no answer is tried again while
 * leftRetry lasts; then its callback gets "", and an item without callback is kept until
 * checkResend sends it again.
 */
public class HTTPQueue {
    private static final String TAG = "HTTPQueue";
    /**
     * Holds one queue per name. Only the synchronized getInstance touches it, and nothing ever
     * removes an entry.
     */
    private static final Map<String, HTTPQueue> queues = new HashMap<>();

    private final String name;
    /**
     * A single thread, so bSync items on this queue go out one at a time in the order they were
     * added.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * process runs on many threads, so every use of this list locks on the list itself.
     */
    private final List<QueueItem> failed = new ArrayList<>();

    public static class QueueItem {
        public String method = "GET";
        public String url;
        public boolean bSync;
        /**
         * Counts the extra tries: 2 means up to 3 sends. It is decremented on the item itself, so
         * an item sent again by checkResend starts with 0 left and gets a single try.
         */
        public int leftRetry;
        public HTTPCallback callback;
        public String transParam;
        /**
         * Keeps headers in insertion order. setHeaders merges into it, so a key given again
         * replaces its earlier value.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String body;

        public void setHeaders(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
        }

        public void setBody(String body) {
            this.body = body;
        }
    }

    private HTTPQueue(String name) {
        this.name = name;
    }

    public static synchronized HTTPQueue getInstance(String name) {
        HTTPQueue queue = queues.get(name);
        if (queue == null) {
            queue = new HTTPQueue(name);
            queues.put(name, queue);
        }
        return queue;
    }

    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }

    public void addItem(final QueueItem item) {
        // A null item or url is dropped with only a warning; no callback is called.
        if (item == null || item.url == null) {
            UniSdkUtils.w(TAG, name + ": no request to send");
            return;
        }
        Runnable send = new Runnable() {
            @Override
            public void run() {
                process(item);
            }
        };
        if (item.bSync) {
            worker.execute(send);
        } else {
            CachedThreadPoolUtil.getInstance().exec(send);
        }
    }

    /** Sends again the items without callback that got no answer. */
    public void checkResend() {
        // Copies and clears under the lock, then queues outside it. An item that fails again can
        // then be added back to failed without waiting on this method.
        List<QueueItem> again;
        synchronized (failed) {
            again = new ArrayList<>(failed);
            failed.clear();
        }
        for (QueueItem item : again) {
            addItem(item);
        }
    }

    private void process(QueueItem item) {
        while (true) {
            try {
                // Any response counts as an answer, even an error status, so only an IOException
                // leads to a retry.
                String result = send(item);
                if (item.callback != null) {
                    item.callback.processResult(result, item.transParam);
                }
                return;
            } catch (IOException e) {
                UniSdkUtils.w(TAG, name + ": " + item.method + " " + item.url + " failed: " + e);
                // Retries at once, with no delay between tries.
                if (item.leftRetry > 0) {
                    item.leftRetry--;
                    continue;
                }
                // The callback gets the same "" that a response with no body stream gives, so it
                // cannot tell the two apart.
                if (item.callback != null) {
                    item.callback.processResult("", item.transParam);
                } else {
                    synchronized (failed) {
                        failed.add(item);
                    }
                }
                return;
            }
        }
    }

    private static String send(QueueItem item) throws IOException {
        // A malformed url throws MalformedURLException, which is an IOException, so it is retried
        // like a network failure.
        HttpURLConnection conn = (HttpURLConnection) new URL(item.url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(item.method);
            for (Map.Entry<String, String> header : item.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body goes out only for methods other than GET. JSON is the default type unless the
            // caller set a header under exactly the key "Content-Type"; the lookup is
            // case-sensitive.
            if (item.body != null && !"GET".equalsIgnoreCase(item.method)) {
                if (!item.headers.containsKey("Content-Type")) {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(item.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // For a status of 400 or more it reads the error stream, so the callback gets the
            // error body as if it were a normal result.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            try (InputStream body = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = body.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including after a returned body or a thrown exception.
            conn.disconnect();
        }
    }
}
