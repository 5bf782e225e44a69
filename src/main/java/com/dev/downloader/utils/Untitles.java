/*
 * Shared static helpers for the downloader's network code: URL rewriting and encoding, header and
 * IP checks, number and date formatting, quiet closing of OkHttp/Okio resources, and parallel
 * reachability probes. Most methods are independent and stateless. The probe methods submit one
 * task per address to the executor from CommonThreads, wait on a CountDownLatch, and then combine
 * the results. Three pieces of static state are shared: a thread-name counter, a lazily built date
 * formatter, and a per-host map of last check times. The formatter and the map are guarded by the
 * Untitles.class lock.
 */
package com.dev.downloader.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DnsRecords;
import com.dev.downloader.model.OkEventListener;
import com.dev.downloader.task.PingTestTask;
import com.dev.downloader.thread.CommonThreads;
import okhttp3.Protocol;
import okhttp3.Response;
import okio.BufferedSink;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Untitles {

    private static final String TAG = Untitles.class.getSimpleName();

    /**
     * 全局线程工厂
     */
    public static ThreadFactory threadFactory(final String name) {
        // The counter is static and shared by every factory this returns, so names from different
        // factories draw on one sequence. For example, "a-1" and then "b-2".
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread result = new Thread(runnable, name + '-' + threadCounter.getAndIncrement());
                result.setDaemon(false);
                return result;
            }
        };
    }

    /**
     * Starts at 1, so the first thread made by any factory gets the suffix "-1".
     */
    private static final AtomicInteger threadCounter = new AtomicInteger(1);

    /**
     * 文件总长度
     */
    public static long getContentLength(Response response) {
        // A missing header passes null to parseLong, which throws; the catch then logs the error
        // and 0 is returned, so 0 means both "unknown" and "empty".
        long contentLength = 0;
        try {
            contentLength = Long.parseLong(response.header("content-length"));
        } catch (Exception e) {
            LogUtil.w(TAG, "" + e);
        }
        return contentLength;
    }

    public static long get(String string) {
        long result = 0;
        try {
            result = Long.parseLong(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Recurses on the parent first, so missing ancestors are created top-down. A failure is only
     * logged, never thrown, so callers must check dir.exists() themselves.
     */
    public static void mkdir(File dir) {
        if (dir == null) {
            return;
        }
        // mkdirs
        if (!dir.exists()) {
            mkdir(dir.getParentFile());
            // create dir if not exits
            if (!dir.mkdir()) {
                LogUtil.e(TAG, "mkdir [" + dir + "] fail");
            }
        }
    }

    /**
     * 特殊字符修复
     */
    public static String getEncodedUrl(String url) {
        int i = url.lastIndexOf("/");
        if (i < 0) {
            return url;
        }
        // 获取文件名, 包含文件后缀
        String fileName = url.substring(i+1);
        try {
            // 对文件名做编码
            String newFileName = Uri.encode(fileName, ":/\\?=&%@!$'`|~()*,-<>");
            if (!TextUtils.equals(fileName, newFileName)) {
                // String.replace swaps every occurrence of "/" + fileName, not only the last one,
                // so an earlier segment with the same text is rewritten too.
                url = url.replace("/" + fileName, "/" + newFileName);
            }
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * 境内外url转换
     */
    public static String getUrl(BaseModel model, String url) {
        boolean oversea = model.isOversea();
        return getUrl(oversea, url);
    }

    public static String getUrl(int overseaValue, String url) {
        return getUrl(overseaValue > 0, url);
    }

    public static String getUrl(boolean oversea, String url) {
        // Swaps every "homedl" in the string for "intldl" when oversea is true; otherwise the URL
        // is returned unchanged.
        return oversea ? url.replace("homedl", "intldl") : url;
    }

    /**
     * 判断是否是 http/https/ftp/file 的 url
     */
    public static boolean isHttpsUrl(String url) {
        // matches() requires the whole string to fit, so leading text or spaces make it false.
        // Despite the method name, the http, ftp and file schemes are accepted too.
        String regex = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@$#/%?=~()_|!:,.;`<>\\\\]*[-a-zA-Z0-9+&@$#/%?=~()_|!:,.;`<>\\\\]";

        Pattern patt = Pattern.compile(regex);
        Matcher matcher = patt.matcher(url);
        return matcher.matches();
    }

    /**
     * 获取指定长度的随机数
     * @param length 指定长度
     * @return 指定长度的数字字符串
     */
    public static String getFixLenthString(int length) {
        Random rm = new Random();
        // (1 + nextDouble()) lies in [1, 2), so the product always starts with the digit 1
        // followed by length digits. Example: length 3 with a draw of 0.25 gives 1250, and
        // dropping the leading 1 yields "250".
        double pross = (1+rm.nextDouble()) * Math.pow(10, length);
        String fixLenthString = new BigDecimal(pross).toPlainString();
        return fixLenthString.substring(1, length + 1);
    }

    /**
     * 取 4 位小数
     */
    public static double get4(double d) {
        BigDecimal bigDecimal = BigDecimal.valueOf(d);
        // 转为4位小数
        bigDecimal = bigDecimal.setScale(4, BigDecimal.ROUND_FLOOR);
        return bigDecimal.doubleValue();
    }

    public static float get2(float f) {
        // Building from String.valueOf uses the float's short decimal form, so 3.149f truncates to
        // 3.14 instead of working on its longer binary expansion.
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(f));
        // 转为2位小数
        bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_FLOOR);
        return bigDecimal.floatValue();
    }

    private static String encode(String url) {
        // The state machine below finds any '%' that is not followed by two hex digits and
        // rewrites it as "%25", so an existing valid escape such as "%2F" is kept.
        String defEncoded = Uri.encode(url, ":/\\?=&%@!$'`|~()*,-<>");
        if (defEncoded.contains("%")) {
            HashSet<Integer> encodedChars = new HashSet<>();
            // 1、2: 已读到 '%' 及其后的 hex 位; 其他: 普通字符
            int state = 0;
            int current = defEncoded.indexOf("%");
            while (current != defEncoded.length()) {
                char c = defEncoded.charAt(current);
                if (1 == state || 2 == state) {
                    boolean isHex = ( 'a' <= c && c <= 'f' ) || ( 'A' <= c && c <= 'F' ) || ( '0' <= c && c <= '9' );
                    if (isHex) {
                        state++;
                    } else {
                        // '%' 后没有跟完整的 hex, 记录该 '%' 的位置
                        encodedChars.add(current - state);
                        state = 0;
                    }
                } else if (c == '%') {
                    state = 1;
                } else {
                    state = 0;
                }
                current++;
            }
            if (!encodedChars.isEmpty()) {
                StringBuilder sb = new StringBuilder(defEncoded);
                for (int i : encodedChars) {
                    sb.replace(i, i + 1, "%25");
                }
                defEncoded = sb.toString();
            }
        }
        return defEncoded;
    }

    private static final String IPV4_PATTERN = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
    /**
     * Only the full eight-group form matches, so compressed forms such as "::1" and embedded IPv4
     * tails return false.
     */
    private static final String IPV6_PATTERN = "^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$";

    private static Pattern IPv4_PATTERN = null;
    private static Pattern IPv6_PATTERN = null;

    /**
     * 判断是否是ip
     */
    public static boolean isIpAddress(String value) {
        return isIPv4(value) || isIPv6(value);
    }

    public static boolean isIPv4(String value) {
        if (null == IPv4_PATTERN) {
            IPv4_PATTERN = Pattern.compile(IPV4_PATTERN);
        }
        return IPv4_PATTERN.matcher(value).matches();
    }

    public static boolean isIPv6(String value) {
        if (null == IPv6_PATTERN) {
            IPv6_PATTERN = Pattern.compile(IPV6_PATTERN);
        }
        return IPv6_PATTERN.matcher(value).matches();
    }

    private static SimpleDateFormat sdf;

    public static String toISO8601(long timestamp) {
        synchronized (Untitles.class) {
            if (null == sdf) {
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            }
            // A timestamp of 0 means "now". The shared SimpleDateFormat is used only inside the
            // class lock because the formatter keeps mutable state. Output is in a fixed
            // Asia/Shanghai zone, for example "...T12:00:00.000+0800".
            return sdf.format(new Date(0L == timestamp ? System.currentTimeMillis() : timestamp));
        }
    }

    public static String[] extractRange(String value) {
        String[] range = null;
        // Only a bracketed value containing '-' is split. "[100-200]" gives {"100","200"}, and
        // "[-5]" gives {"", "5"}. Because split drops trailing empty parts, "[5-]" gives the
        // one-element {"5"}, so callers cannot assume two entries.
        if (!TextUtils.isEmpty(value) && !TextUtils.equals("[]", value) && value.startsWith("[") && value.endsWith("]") && value.contains("-")) {
            range = value.substring(1, value.length() - 1).split("-");
        }
        if (null == range) {
            // Any non-matching input, including null, "[]" and "100-200" without brackets, yields
            // two empty strings instead of null.
            return new String[]{"", ""};
        } else {
            return range;
        }
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls compare equal through the == check; a single null is false.
        return a == b || (a != null && a.equalsIgnoreCase(b));
    }

    /**
     * 判断是否包含了ignoreSubstrings中的全部子串
     */
    public static boolean containsIgnoreCase(String text, String... ignoreSubstrings) {
        // A null text is false. An empty varargs list returns true because no substring can fail.
        // A null substring makes the result false.
        if (text == null) {
            return false;
        }
        String lowerCaseText = text.toLowerCase(Locale.US);
        for (String ignoreSubstring : ignoreSubstrings) {
            if (ignoreSubstring == null) {
                return false;
            }
            if (!lowerCaseText.contains(ignoreSubstring.toLowerCase(Locale.US))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 去掉 url 中的 ?xxx 部分，但不影响 #xxx
     */
    public static String removeQueryEfficiently(String url) {
        // Example: "a/b?x=1#top" becomes "a/b#top", and "a/b?x=1" becomes "a/b". Null and empty
        // input are returned as given.
        if (url == null || url.isEmpty()) {
            return url;
        }

        // 找到第一个'?'的位置
        int queryIndex = url.indexOf('?');
        if (queryIndex == -1) {
            // 没有查询参数
            return url;
        }

        // 找到第一个'#'的位置（如果有）
        int fragmentIndex = url.indexOf('#');
        if (fragmentIndex == -1) {
            // 没有片段标识符，直接返回到查询参数前的部分
            return url.substring(0, queryIndex);
        }

        // 同时存在查询参数和片段标识符
        if (fragmentIndex > queryIndex) {
            // 正常情况，片段在查询参数之后
            return url.substring(0, queryIndex) + url.substring(fragmentIndex);
        } else {
            // 片段在'?'之前出现，'?'属于片段，原样返回
            return url;
        }
    }

    public static String simpleGetHostFromUrl(String url) {
        int i = url.indexOf("://") + 3;
        int end = url.indexOf("/", i + 1);
        String hostPort = end < 0 ? url.substring(i) : url.substring(i, end);
        if (hostPort.contains(":")) {
            return hostPort.substring(0, hostPort.indexOf(":"));
        }
        return hostPort;
    }

    public static boolean checkHeaderValue(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Rejects control characters other than tab, along with DEL and every character at or
            // above 0x7f, so any non-ASCII text fails.
            if ((c <= '\u001f' && c != '\t' || c >= '\u007f')) {
                return false;
            }
        }
        return true;
    }

    public static void setFinal(Object obj, Field field, Object newValue) throws Exception {
        field.setAccessible(true);
        //将字段的访问权限设为true：即去除private修饰符的影响
        //去除final修饰符的影响，将字段设为可修改的
        try {
            // Clears the FINAL bit in the Field object's own "modifiers" value through reflection.
            // If that lookup throws, the error is printed and the assignment below is still tried.
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        /*将修改对象赋值给属性*/
        field.set(obj, newValue);
    }

    public static String getProtocolName(Protocol protocol) {
        // QUIC is reported as "http3", and any other enum constant maps to "unknown".
        switch (protocol) {
            case HTTP_1_0:
                return "http1.0";
            case HTTP_1_1:
                return "http1.1";
            case QUIC:
                return "http3";
            case HTTP_2:
                return "http2";
            default:
                return "unknown";
        }
    }

    public static void closeResponse(Response response) {
        if (null == response) {
            return;
        }
        try {
            // Every Throwable is caught and logged, so the close helpers can be called from
            // finally blocks without masking the original exception.
            response.close();
        } catch (Throwable e) {
            LogUtil.e(TAG, "close response error: " + e);
        }
    }

    public static void closeSink(BufferedSink sink) {
        if (null == sink) {
            return;
        }
        try {
            sink.close();
        } catch (Throwable e) {
            LogUtil.e(TAG, "close sink error: " + e);
        }
    }

    public static void closeInputStream(InputStream inputStream) {
        if (null == inputStream) {
            return;
        }
        try {
            inputStream.close();
        } catch (Throwable e) {
            LogUtil.e(TAG, "close input stream error: " + e);
        }
    }

    public static boolean areAllEntriesOutOfReach(String host, BaseModel baseModel) {
        return areAllEntriesOutOfReach(host, baseModel.config);
    }

    private static HashMap<String, Long> lastHostCheckTimeMap;

    /**
     * Returns true when checking is skipped (no config, empty host, cooldown, no entries) or when
     * every probed item fails. False is returned only when at least one probe succeeds.
     */
    public static boolean areAllEntriesOutOfReach(String host, ConfigModel3 configModel3) {
        if (null == configModel3) {
            return true;
        }
        if (TextUtils.isEmpty(host)) {
            return true;
        }
        synchronized (Untitles.class) {
            if (null == lastHostCheckTimeMap) {
                lastHostCheckTimeMap = new HashMap<>();
            }
            // Defaults are 180000 ms (3 minutes) of cooldown when hostOption is absent. The time
            // is stored before probing, so a second call within the window returns true without
            // probing, even if the first call is still running.
            int cooldown = null != configModel3.hostOption ? configModel3.hostOption.cooldown : 180000;
            Long lastHostCheckTime = lastHostCheckTimeMap.get(host);
            if (null == lastHostCheckTime) {
                lastHostCheckTime = 0L;
            }
            long now = System.currentTimeMillis();
            if (now - lastHostCheckTime <= cooldown) {
                // 冷却期内不检查
                return true;
            }
            lastHostCheckTimeMap.put(host, now);
        }
        ConfigModel3.HostEntry hostEntry = configModel3.hostEntry;
        if (null == hostEntry) {
            return true;
        }
        ConfigModel3.HostEntry.Unit unit = hostEntry.unitsMap.get(host);
        if (null == unit || unit.items.length <= 0) {
            return true;
        }
        AtomicInteger invalidCnt = new AtomicInteger(0);
        short len = 0;
        // Items with a negative score are skipped. With three items where one scores -1, only two
        // are pinged, and the result is true only if both fail.
        for (ConfigModel3.HostEntry.Item item : unit.items) {
            if (item.score >= 0) {
                len++;
            }
        }
        int timeout_PingTest = null != configModel3.hostOption ? configModel3.hostOption.timeout : 5000;
        // If every score is negative, len is 0, await returns at once, and 0 == 0 makes the method
        // return true.
        CountDownLatch countDownLatch = new CountDownLatch(len);
        Future<?>[] futures = new Future[len];
        short index = 0;
        for (ConfigModel3.HostEntry.Item item : unit.items) {
            if (item.score < 0) {
                continue;
            }
            futures[index] = CommonThreads.getInstance().getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!PingTestTask.canReach(item.host, timeout_PingTest)) {
                            invalidCnt.incrementAndGet();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "" + e);
                    } finally {
                        countDownLatch.countDown();
                    }
                }
            });
            index++;
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "" + e);
            // When interrupted, pending probes are cancelled and the result below uses only the
            // failures counted so far, so it is usually false.
            for (Future<?> future : futures) {
                if (null != future) {
                    future.cancel(true);
                }
            }
        }
        return len == invalidCnt.get();
    }

    public static List<InetAddress> reachAndSorted(List<InetAddress> inetAddresses) {
        if (null == inetAddresses || inetAddresses.size() < 2) {
            return inetAddresses;
        }
        final List<Object[]> result = Collections.synchronizedList(new ArrayList<Object[]>(inetAddresses.size()));
        CountDownLatch countDownLatch = new CountDownLatch(inetAddresses.size());
        Future<?>[] futures = new Future[inetAddresses.size()];
        int index = 0;
        for (InetAddress inetAddress : inetAddresses) {
            final InetAddress addr = inetAddress;
            futures[index] = CommonThreads.getInstance().getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 不可达时保留起始时间戳, 排序时排在可达地址之后
                        long consume = System.currentTimeMillis();
                        // Each address gets a 300 ms reachability probe, and the probes run in
                        // parallel on the shared executor.
                        if (!addr.isReachable(300)) {
                            LogUtil.e(TAG, "not readable");
                        } else {
                            consume = System.currentTimeMillis() - consume;
                            LogUtil.i(TAG, "pick this ip consume: " + consume + "ms");
                        }
                        result.add(new Object[]{addr, consume});
                    } catch (Exception e) {
                        LogUtil.e(TAG, "not readable: \n" + e);
                        result.add(new Object[]{addr, Long.MAX_VALUE});
                    } finally {
                        countDownLatch.countDown();
                    }
                }
            });
            index++;
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "not readable: \n" + e);
            for (Future<?> future : futures) {
                // After an interrupt, addresses whose tasks had not yet added an entry are missing
                // from the sorted list returned below.
                future.cancel(true);
            }
        }
        try {
            // Sorts ascending by the stored Long, so the fastest reachable address comes first. If
            // sorting or rebuilding throws, the input list is returned in its original order.
            Collections.sort(result, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] o1, Object[] o2) {
                    if (null != o1 && null != o2 && 2 <= o1.length && 2 <= o2.length) {
                        return ((Long) o1[1]).compareTo((Long) o2[1]);
                    }
                    return 0;
                }
            });
            List<InetAddress> finalResult = new ArrayList<>(result.size());
            for (Object[] entry : result) {
                if (null == entry || 1 > entry.length) {
                    continue;
                }
                finalResult.add((InetAddress) entry[0]);
            }
            inetAddresses = finalResult;
        } catch (Exception e) {
            LogUtil.e(TAG, "reachAndSorted: " + e);
        }
        return inetAddresses;
    }

    public static String getDomainChannelId(String url) {
        // Finds a dash, digits, a dot and a word starting with 'g'. For example,
        // "cdn-12.gdl.homedl.example" yields "-12.gdl".
        Pattern pattern = Pattern.compile("-\\d+\\.g[a-z]+");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    public static String getChannelTarget(String host) {
        // Checks run in priority order: inner, then gsf, gdl and gph, then update. A host outside
        // the three listed domains gives "".
        boolean isNe0 = host.contains(".homedl.example") || host.contains(".intldl.example") || host.contains(".appsdl.example");
        boolean isGsf = isNe0 && host.contains(".gsf.");
        boolean isGph = isNe0 && host.contains(".gph.");
        boolean isGdl = isNe0 && host.contains(".gdl.");
        boolean isUpdate = isNe0 && host.contains(".update.");
        boolean isInner = isNe0 && host.contains(".inner.");
        String channelTarget = "";
        if (isInner) {
            channelTarget = "inner";
        } else if (isGph || isGdl || isGsf) {
            String channel;
            if (isGsf) {
                channel = "gsf";
            } else if (isGdl) {
                channel = "gdl";
            } else {
                channel = "gph";
            }
            String domainChannelId = getDomainChannelId(host);
            // Strips "." + channel from the id, so "-12.gdl" becomes "-12" and the result is
            // "gdl-12". Without an id, only "gdl" is returned.
            channelTarget = TextUtils.isEmpty(domainChannelId) ? channel :
                    (channel + domainChannelId.replace("." + channel, ""));
        } else if (isUpdate) {
            channelTarget = "update";
        }
        return channelTarget;
    }

    public static String getDlDomain(int dlOversea) {
        return dlOversea > 0 ? "intldl" : "homedl";
    }

    public static String getIpComplicated(String host) {
        // The IP recorded by OkEventListener is preferred. Otherwise the first IP of the local DNS
        // record is used, and "" is returned when neither has one.
        String ip = OkEventListener.getInstance().getIpByHost(host);
        if (TextUtils.isEmpty(ip)) {
            DnsRecords.DnsRecordInfo localRecord = DnsRecords.getLocal(host);
            if (null != localRecord && null != localRecord.ips) {
                if (0 < localRecord.ips.length) {
                    ip = localRecord.ips[0];
                }
            }
        }
        return null == ip ? "" : ip;
    }

}
