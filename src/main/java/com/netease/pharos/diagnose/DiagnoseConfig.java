/*
 * Holds the settings for one diagnose run or for the shared template that runs are copied from: an
 * enable switch, which probes to run (DNS, MTR, HTTP), a wildcard domain whitelist, limits and
 * client fields. fromJson fills enable, modules and domain_whitelist from JSON, while fluent
 * setters cover the rest. Whitelist entries are compiled to case-insensitive regexes once at parse
 * time, and isHostInWhitelist matches a URL's host against them. copyWithHost clones a template
 * for one target, setting url and domain together through url(), and shouldDiagnose combines the
 * enable flag, the whitelist and the probe flags into one decision.
 */
package com.netease.pharos.diagnose;

import android.net.Uri;
import android.text.TextUtils;

import com.netease.pharos.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 诊断配置类
 * 允许外部直接注入配置
 */
public class DiagnoseConfig {

    /**
     * Diagnosis stays off unless JSON or enable(true) turns it on.
     */
    private static final boolean DEFAULT_ENABLE = false;

    /**
     * Default for requestIntervalLimit in milliseconds; the value is only stored and copied by
     * this class.
     */
    private static final long DEFAULT_INTERVAL_LIMIT = 15000; // 默认请求间隔限制
    private static final long DEFAULT_TIMEOUT_MS = 15000; // 默认超时时间(毫秒)
    /**
     * 从 url 中解析出的域名
     */
    private String domain;
    /**
     * 服务端下发的域名或完整 URL（用于匹配白名单）
     */
    private String url;
    // ==================== 基础配置 ====================
    // 是否启用诊断功能
    private boolean enable = DEFAULT_ENABLE;
    // ==================== DNS 解析开关 ====================
    // 是否启用 DNS 解析诊断
    private boolean dnsTest = false;
    // ==================== MTR(TraceRoute) 开关 ====================
    // 是否启用 MTR 路由诊断
    private boolean traceRoute = false;
    // ==================== HTTP Curl 开关 ====================
    // 是否启用 HTTP Curl 诊断
    private boolean httpTest = false;
    // ==================== 域名白名单 ====================
    // 域名白名单列表(域名列表，支持通配符匹配)
    private List<String> domainWhitelist = new ArrayList<>();
    // 预编译的域名匹配正则表达式列表（优化性能）
    private List<Pattern> domainPatterns = new ArrayList<>();
    // ==================== 请求间隔限制 ====================
    // 同一域名请求间隔限制
    private long requestIntervalLimit = DEFAULT_INTERVAL_LIMIT;
    // ==================== 扩展参数 ====================
    private Map<String, String> extras = new HashMap<>();
    // ==================== 客户端标识 ====================
    // 业务项目名称
    private String project = "";
    /**
     * 区域配置
     * 用于选择服务端检测区域
     */
    // 区域配置（默认为 "0"）
    private String area = "0";
    // ==================== 执行配置 ====================
    // 单个诊断任务的超时时间(毫秒)，默认15秒
    private long timeoutMs = DEFAULT_TIMEOUT_MS;
    // ==================== 内部使用 ====================
    // 请求ID（用于标识单次请求）
    private String requestId = "";
    /**
     * Sent as intern_use in each request; defaults to true and changes only through setInternUse
     * or copyWithHost.
     */
    private boolean internUse = true;
    /**
     * Sent as logopen, written as the string "true" or "false", in each request.
     */
    private boolean logOpen = false;

    /**
     * Packet count sent as lag_pks with MTR probes; lagConfig accepts only positive values, so it
     * stays at least 1.
     */
    private int lagPks = 10;

    /**
     * Sent as lag_timeout with MTR probes; the same positive-only rule as lagPks applies.
     */
    private int lagTimeout = 1;

    /**
     * Never returns null: an empty or unparsable string yields the defaults, with enable false and
     * no probe selected; an exception inside parseFromJson keeps whatever was set before it.
     */
    public static DiagnoseConfig fromJson(String json) {
        DiagnoseConfig config = new DiagnoseConfig();
        if (!TextUtils.isEmpty(json)) {
            try {
                config.parseFromJson(new JSONObject(json));
            } catch (Exception ignore) {
            }
        }
        return config;
    }

    /**
     * Same as the string form for an already parsed object; null gives the defaults.
     */
    public static DiagnoseConfig fromJson(JSONObject json) {
        DiagnoseConfig config = new DiagnoseConfig();
        if (json != null) {
            try {
                config.parseFromJson(json);
            } catch (Exception ignore) {
            }
        }
        return config;
    }

    /**
     * 从 URL 或域名中提取域名部分
     */
    static String parseDomain(String urlOrDomain) {
        if (urlOrDomain.startsWith("https://") || urlOrDomain.startsWith("http://")) {
            return Uri.parse(urlOrDomain).getHost();
        }
        return urlOrDomain;
    }

    /**
     * Only enable, modules and domain_whitelist are read; every other field keeps its current
     * value. Module names match case-insensitively, unknown names are ignored, and a listed module
     * can only switch its flag on, never off.
     */
    private void parseFromJson(JSONObject json) {
        this.enable = json.optBoolean("enable", DEFAULT_ENABLE);
        // 解析 modules
        JSONArray modules = json.optJSONArray("modules");
        if (modules != null) {
            for (int i = 0; i < modules.length(); i++) {
                String module = modules.optString(i, "");
                if ("dns".equalsIgnoreCase(module)) {
                    this.dnsTest = true;
                } else if ("mtr".equalsIgnoreCase(module)) {
                    this.traceRoute = true;
                } else if ("curl_info".equalsIgnoreCase(module)) {
                    this.httpTest = true;
                }
            }
        }
        // 解析 domain_whitelist
        JSONArray whitelistArray = json.optJSONArray("domain_whitelist");
        // The old whitelist is replaced only when the key is present; an absent key keeps the
        // existing lists, and empty entries are skipped.
        if (whitelistArray != null) {
            domainWhitelist.clear();
            domainPatterns.clear();
            for (int i = 0; i < whitelistArray.length(); i++) {
                String domain = whitelistArray.optString(i, "");
                if (!TextUtils.isEmpty(domain)) {
                    domainWhitelist.add(domain);
                    // 预编译域名匹配正则表达式（优化性能，避免运行时重复编译）
                    try {
                        // If compilation throws, the string stays in domainWhitelist but has no
                        // pattern, so isHostInWhitelist can never match it.
                        String regex = wildcardToRegex(domain);
                        domainPatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
                    } catch (Exception e) {
                        // 忽略编译失败的模式
                    }
                }
            }
        }
    }

    /**
     * Anchors the pattern at both ends so the whole host must match: '*' becomes ".*", '?' matches
     * one character, and regex metacharacters are escaped. Example: "*.example.com" becomes
     * ^.*\.example\.com$, which matches "api.example.com" but not "example.com", because the
     * escaped dot must still be present.
     */
    private String wildcardToRegex(String pattern) {
        // 将通配符模式转换为正则表达式
        StringBuilder regex = new StringBuilder("^");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '*':
                    regex.append(".*");
                    break;
                case '?':
                    regex.append(".");
                    break;
                case '.':
                case '$':
                case '^':
                case '{':
                case '}':
                case '(':
                case ')':
                case '[':
                case ']':
                case '|':
                case '\\':
                case '+':
                    // 需要转义的特殊字符（不包括 * 和 ?，因为它们是通配符）
                    regex.append("\\").append(c);
                    break;
                default:
                    regex.append(c);
            }
        }
        regex.append("$");
        return regex.toString();
    }

    /**
     * Sets the value sent as area in each request; identical in effect to setArea.
     */
    public DiagnoseConfig area(String area) {
        this.area = area;
        return this;
    }

    /**
     * 复制配置并替换 URL
     * 用于为每个 URL 生成独立配置
     */
    public DiagnoseConfig copyWithHost(String host) {
        DiagnoseConfig copy = new DiagnoseConfig();
        copy.enable = this.enable;
        copy.dnsTest = this.dnsTest;
        copy.traceRoute = this.traceRoute;
        copy.httpTest = this.httpTest;
        // 复制域名白名单
        copy.domainWhitelist = new ArrayList<>(this.domainWhitelist);
        // 复制预编译的正则表达式列表
        copy.domainPatterns = new ArrayList<>(this.domainPatterns);
        copy.requestIntervalLimit = this.requestIntervalLimit;
        copy.project = this.project;
        copy.area = this.area;
        copy.timeoutMs = this.timeoutMs;
        copy.extras = new HashMap<>(this.extras);
        copy.internUse = this.internUse;
        copy.logOpen = this.logOpen;
        copy.lagPks = this.lagPks;
        copy.lagTimeout = this.lagTimeout;
        // 重要：设置新的 URL
        copy.url(host);
        return copy;
    }

    public DiagnoseConfig dnsTest(boolean dnsTest) {
        this.dnsTest = dnsTest;
        return this;
    }

    public DiagnoseConfig enable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public String getArea() {
        return area;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Returns the live list; adding to it does not compile a pattern, so matching changes only
     * through parseFromJson.
     */
    public List<String> getDomainWhitelist() {
        return domainWhitelist;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public int getLagPks() {
        return lagPks;
    }

    public int getLagTimeout() {
        return lagTimeout;
    }

    public String getProject() {
        return project;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getRequestIntervalLimit() {
        return requestIntervalLimit;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public String getUrl() {
        return url;
    }

    /**
     * startDiagnose rejects a config for which this is false with code -12.
     */
    public boolean hasAnyTest() {
        return dnsTest || traceRoute || httpTest;
    }

    public DiagnoseConfig httpTest(boolean httpTest) {
        this.httpTest = httpTest;
        return this;
    }

    public boolean isDnsTest() {
        return dnsTest;
    }

    public boolean isEnable() {
        return enable;
    }
    // ==================== 核心判断方法 ====================

    public boolean isHostInWhitelist(String url) {
        if (TextUtils.isEmpty(url) || domainPatterns.isEmpty()) {
            LogUtil.i(null, "Host is empty or whitelist is empty");
            return false;
        }
        // 通配符匹配
        String targetDomain = parseDomain(url);
        for (int i = 0; i < domainPatterns.size(); i++) {
            Pattern pattern = domainPatterns.get(i);
            Matcher matcher = pattern.matcher(targetDomain);
            if (matcher.matches()) {
                LogUtil.i(null, "Host " + url + " matches pattern");
                return true;
            }
        }
        return false;
    }

    public boolean isHttpTest() {
        return httpTest;
    }

    public boolean isInternUse() {
        return internUse;
    }

    public boolean isLogOpen() {
        return logOpen;
    }

    public boolean isTraceRoute() {
        return traceRoute;
    }

    /**
     * Zero or negative arguments leave the current values, so lagConfig(0, 5) changes only the
     * timeout.
     */
    public DiagnoseConfig lagConfig(int pks, int timeout) {
        if (pks > 0) {
            this.lagPks = pks;
        }
        if (timeout > 0) {
            this.lagTimeout = timeout;
        }
        return this;
    }

    public DiagnoseConfig project(String project) {
        this.project = project;
        return this;
    }

    public DiagnoseConfig setArea(String area) {
        this.area = area;
        return this;
    }

    /**
     * Merges into the existing extras rather than replacing them; incoming keys overwrite equal
     * existing keys, and null is ignored.
     */
    public DiagnoseConfig setExtras(Map<String, String> extras) {
        if (extras != null) {
            this.extras.putAll(extras);
        }
        return this;
    }

    public DiagnoseConfig setInternUse(boolean internUse) {
        this.internUse = internUse;
        return this;
    }

    public DiagnoseConfig setLogOpen(boolean logOpen) {
        this.logOpen = logOpen;
        return this;
    }

    public DiagnoseConfig setProject(String project) {
        this.project = project;
        return this;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Short-circuits in order, so a disabled config returns false without running the whitelist
     * check or logging.
     */
    public boolean shouldDiagnose(String url) {
        return enable && isHostInWhitelist(url) && hasAnyTest();
    }

    public DiagnoseConfig timeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    @Override
    public String toString() {
        // Omits area, project, extras and timeouts; url is printed under the label host.
        return "Config{" +
                "enable=" + enable +
                ", requestId=" + requestId +
                ", dnsTest=" + dnsTest +
                ", traceRoute=" + traceRoute +
                ", httpTest=" + httpTest +
                ", domainWhitelist=" + domainWhitelist +
                ", requestIntervalLimit=" + requestIntervalLimit +
                ", domain=" + domain +
                ", host='" + url + '\'' +
                '}';
    }

    public DiagnoseConfig traceRoute(boolean traceRoute) {
        this.traceRoute = traceRoute;
        return this;
    }

    /**
     * Keeps url and domain in step: url holds the given string and domain holds its host as
     * parseDomain derives it.
     */
    public DiagnoseConfig url(String host) {
        this.domain = parseDomain(host);
        this.url = host;
        return this;
    }
}
