/*
 * Wraps the XYVod PCDN SDK for the downloader. check() decides whether the SDK class is present,
 * and checkAndInit() starts the SDK once and pushes buffer, network-limit and token settings to
 * it. intercept() rewrites eligible OkHttp requests to SDK URLs and tags them with PcdnTag, and
 * isXySdkStream() and collect() later look for that tag to tell PCDN responses apart.
 * shouldIntercept() decides eligibility from the per-download config, PcdnDegradeManager and the
 * ongoingPcdnQueue count. Most SDK calls are skipped until both ready() and didInit hold.
 */
package com.dev.downloader.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.constant.PluginState;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.PcdnTag;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.UniBaseUtil;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import com.onething.xyvod.XYVodSDK;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class XyVodPlugin extends Plugin{

	private static final String TAG = "XyVodPlugin";

	private static volatile XyVodPlugin instance;

	/**
	 * Double-checked locking: the volatile field lets the unlocked first read see a fully built
	 * instance, and the lock ensures only one instance is created.
	 */
	public static XyVodPlugin getInstance() {
		if (instance == null) {
			synchronized (XyVodPlugin.class) {
				if (instance == null) {
					instance = new XyVodPlugin();
				}
			}
		}
		return instance;
	}

	private XyVodPlugin() {
	}

	@Override
	protected void check() {
		try {
			// Only the presence of the class is probed. A missing SDK, whether a
			// ClassNotFoundException or a linkage error, is caught as Throwable and marks the
			// plugin NotReady instead of failing.
			Class.forName("com.onething.xyvod.XYVodSDK");
			state = PluginState.Ready;
		} catch (Throwable ignored) {
			LogUtil.i("KnetH3", "check: " + ignored);
			state = PluginState.NotReady;
		}
	}

	private boolean didInit = false;

	public void checkAndInit(Context mContext, ConfigModel3 config) {
		if (ready() && !didInit) {
			// The flag is set before INIT runs, so a failed or throwing init is not retried on
			// later calls; the plugin stays NotReady instead.
			didInit = true;
			// The cache directory falls back from external cache, to the external files dir
			// "pcdn", to internal cache; if all are null, null is passed to INIT.
			File cacheDir = mContext.getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = mContext.getExternalFilesDir("pcdn");
			}
			if (cacheDir == null) {
				cacheDir = mContext.getCacheDir();
			}
			try {
				String udid = UniBaseUtil.getUDID();
				// The MD5 of the UDID is used as the SDK id, and the raw UDID is used when hashing
				// yields an empty string.
				String udidMd5 = HashUtil.calculateMd5(udid);
				if (TextUtils.isEmpty(udidMd5)) udidMd5 = udid;
				int ret = XYVodSDK.INIT(udidMd5, cacheDir != null ? cacheDir.getPath() : null,
						false, 0);
				if (ret != 0) {
					state = PluginState.NotReady;
				} else {
					XYVodSDK.SET_LOG_ENABLE(LogUtil.pcdnLogOpen);
					// The buffer must be stored before setNetLimit, because setNetLimit is what
					// sends it to the SDK.
					setBufferSize(config.pcdn.buffer);
					setNetLimit(GlobalOptions.getNetLimit("default"));
					// The SDK version is compared against the config blacklist. A match turns PCDN
					// off in this config, and shouldIntercept reads that flag later.
					if (config.pcdn.versionBlacklist.contains(version())) {
						config.pcdn.enable = false;
						LogUtil.i(TAG, "pcdn blacklist close");
					}
					XYVodSDK.SET_TOKEN_ID(config.projectid + "_android");
				}
				if (config.pcdn != null){
					PcdnDegradeManager.getInstance().touchConfig(config.pcdn);
				}
			} catch (Throwable e) {
				state = PluginState.NotReady;
				e.printStackTrace();
			}
		}
	}

	public void onNetChanged(){
		if (ready() && didInit) {
			XYVodSDK.NETWORK_CHANGED();
		}
	}

	public Response intercept(Interceptor.Chain chain, DownFile downFile) throws IOException {
		Request request = chain.request();
		if (shouldIntercept(downFile)) {
			String oldUrl = request.url().toString();
			// URLs already in SDK form are left as they are, so a request is never rewritten
			// twice.
			if (!XYVodSDK.IF_XYVOD_URL(oldUrl)){
				String newUrl = XYVodSDK.URL_REWRITE(oldUrl, (GlobalOptions.mode != GlobalOptions.Mode.Low) ? 2 : 8);
				LogUtil.i(TAG, oldUrl + "  -->  " + newUrl);
				// The PcdnTag marks the request so its response can be recognised later, and the
				// download is counted as ongoing PCDN work in the queue.
				request = request.newBuilder().tag(PcdnTag.class, PcdnTag.getInstance()).url(newUrl).build();
				appendPcdnTaskRecord(downFile);
			}
		}
		return chain.proceed(request);
	}

	public boolean shouldIntercept(DownFile downFile) {
		ConfigModel3 configModel = downFile.base.config;
		PcdnDegradeManager pcdnManager = PcdnDegradeManager.getInstance();
		if (configModel != null && configModel.pcdn != null){
			pcdnManager.touchConfig(configModel.pcdn);
		}
		boolean intercept_pcdn_pxy = configModel != null && configModel.pcdn != null && configModel.pcdn.enable;
		// Example: with a limit of 1048576 and a 500000-byte file this gives 0, so the file stays
		// on the direct path.
		int canGetSize = intercept_pcdn_pxy && downFile.size() >= configModel.pcdn.limit ? 1 : 0;
		int maxConcurrency = pcdnManager.effectiveMaxConcurrency();
		// Concurrency is capped only when the download uses more threads than maxConcurrency. For
		// example, max 3, threadnum 5 and 3 queued records blocks PCDN, while threadnum 2 is never
		// blocked by this check.
		int reachConCurrency = intercept_pcdn_pxy
				&& maxConcurrency > 0
				&& downFile.base.threadnum > maxConcurrency
				&& ongoingPcdnQueue.size() >= maxConcurrency ? 1 : 0;
		if (reachConCurrency != 0) {
			LogUtil.w(TAG, "reach pcdn max concurrency");
		}
		return downFile.isPatchType() && ready()
				&& pcdnManager.shouldAllowPcdn()
				&& reachConCurrency == 0
				&& downFile.base.pcdn
				&& canGetSize != 0;
	}

	public String version() {
		// The version is fetched once from the SDK after init and cached. Before that, or if the
		// SDK returns empty, "unknown" is returned, and that is the value the blacklist check
		// compares.
		if (TextUtils.isEmpty(version) && didInit && ready()) {
			version = XYVodSDK.GET_VERSION();
		}
		return TextUtils.isEmpty(version) ? "unknown" : version;
	}

	private String version = null;

	public void setNetLimit(long netLimit) {
		if (ready() && didInit) {
			// netLimit only acts as a switch: any positive value sends the stored buffer, and zero
			// or a negative value sends 0.
			long _buffer = netLimit > 0 ? buffer : 0L;
			XYVodSDK.SET_LONG_VALUE(null, 15, _buffer);
			LogUtil.i(TAG, "xysdk set buffer: " + _buffer);
		}
	}

	private void setBufferSize(long buffer) {
		this.buffer = buffer;
	}

	/**
	 * 2 << 20 is 2097152 bytes (2 MiB), used until config supplies a buffer size.
	 */
	private long buffer = 2 << 20;

	public boolean isXySdkStream(Response response) {
		return ready() && response.request().tag(PcdnTag.class) != null;
	}

	/**
	 * Holds the simpleHash values of downloads routed through PCDN. A hash can appear several
	 * times and remove() drops one occurrence, so each append needs a matching remove.
	 */
	private final ConcurrentLinkedQueue<String> ongoingPcdnQueue = new ConcurrentLinkedQueue<>();

	public void appendPcdnTaskRecord(DownFile downFile) {
		if (downFile != null) {
			ongoingPcdnQueue.add(downFile.simpleHash());
		}
	}

	public void removePcdnTaskRecord(DownFile downFile) {
		if (downFile != null) {
			ongoingPcdnQueue.remove(downFile.simpleHash());
		}
	}

	public synchronized void collect(Response response, ReportInfo reportInfo) {
		try {
			// Only tagged PCDN responses are counted, and any exception is swallowed so reporting
			// does not disturb the download.
			if (!ready() || response.request().tag(PcdnTag.class) == null) {
				return;
			}
			if (reportInfo == null) {
				LogUtil.e(TAG, "no report info instance");
				return;
			}
			reportInfo.incrPcdnCount();
		} catch (Throwable ignored) {
		}
	}
}
