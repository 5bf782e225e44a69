/*
 * Runs one download job made of many files, each wrapped in an ItemTask that shares a single
 * StatePlusCallback. The constructor parses the JSON into a BaseModel and DownFiles, check()
 * validates the options, and start() reports the start, checks the network and fetches the config.
 * It then sends head requests, runs a local file check on a separate executor once every head is
 * done, and finally starts each file. In append mode the job starts with no files; appendTask
 * feeds files into a concurrent queue later, and onOneItemEnd and onSegmentEnd fold their byte
 * counts into the totals. The fields gtStage, paused, preCanceled and the report status steer how
 * pause, resume and cancel act at each stage, and taskDone computes the speed and notifies the
 * TaskDoneCallback.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.adapter.CallbackAdapter;
import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.GroupTaskStage;
import com.dev.downloader.constant.Via;
import com.dev.downloader.exception.InvalidParamException;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.model.NetworkExceptionRecord;
import com.dev.downloader.model.OrbitId;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.SessionId;
import com.dev.downloader.model.SpeedMonitorModel;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.JvmRetryUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.MultiRangeClientMerger3;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.OrderGenerator;
import com.dev.downloader.utils.PlMirrorDistribution5;
import com.dev.downloader.utils.TimeRecordUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GroupTask {
	private static final String TAG = "GroupTask";
	/**
	 * Parsed job options; check() reads them and, in rammode, also rewrites mergefileblock and
	 * mergemax in place.
	 */
	public BaseModel base;

	private final DownloadJobCallback jobCallback;
	private final LocalFileCheckTask fileCheckTask;
	public final SpeedMonitorModel speedMonitor;
	protected final StatePlusCallback stateCallback;
	/**
	 * Files given at construction; in append mode check() requires this to be empty.
	 */
	public List<ItemTask> itemTasks;
	/**
	 * Created only in append mode and null otherwise, which is why pause, cancel and resume
	 * null-check it; a concurrent queue lets appendTaskInner add and onOneItemEnd remove while
	 * other loops iterate it.
	 */
	public ConcurrentLinkedQueue<ItemTask> appendedItemTasks;
    /**
     * Set by taskContinue and cleared at the end of taskContinueAfterCheck; resume in the
     * LocalChecking stage reruns the check only when this is null or done.
     */
    protected Future<?> localCheckFuture;
    /**
     * Makes the first appended file that is not already on disk report localCheckTime and
     * onRequestStart once for the whole job.
     */
    private boolean firstAppend = true;
    public final AtomicInteger finishCnt = new AtomicInteger(0);
    public final AtomicInteger sucCnt = new AtomicInteger(0); //success
	public final AtomicInteger failCnt = new AtomicInteger(0);
	/**
	 * Counts ended appended items whose state is not 12.
	 */
	public int segmentCnt = 0;
   	/**
   	 * Starts at -100 so onJobStart fires only once (it moves this to -1); a value of 12 suppresses
   	 * onLocalCheck and onRequestStart.
   	 */
   	public int state = -100;
   	public String error = "";
   	public long timeConsumed = 0L;
   	/**
   	 * Bytes read by items whose checkSuc is false count at 95 percent here (see onOneItemEnd).
   	 */
   	public long callbackBytes = 0L;
	public long callbackBytesTransfer = 0L;
	public long normalizedBytes = 0L;
	public long appendedSized;
   	public boolean cleaned = false;
   	public RamLimitCount ramLimit;
   	public int order = OrderGenerator.incrementAndGet();
   	public SessionId sessionId = SessionId.newInstance();
   	public OrbitId orbitId = OrbitId.newInstance(sessionId);
	public ReportInfo reportInfo;
	public float speed;
	/**
	 * When set, toHeadAndCheckDuplicated and taskContinue return at once without moving to the
	 * next stage.
	 */
	public boolean preCanceled = false;
	protected TaskDoneCallback taskDoneCallback;
	public NetworkExceptionRecord ner;

	private final DoneProcessTask doneProcessTask;
	private final ExceptionCancelTask exceptionCancelTask;

	/**
	 * Moves Heading, then LocalChecking, then Getting; it is null before the heads start, and
	 * resume picks its branch from it.
	 */
	private GroupTaskStage gtStage;
	private boolean paused = false;

	public GroupTask(JSONObject jObj, DownloadJobCallback callback) {
		base = BaseModel.newInstance(jObj);
		jobCallback = callback;

		fileCheckTask = new LocalFileCheckTask();

		speedMonitor = new SpeedMonitorModel();

		// A parse error leaves list null and its message in error, so no ItemTasks are made and
		// check() later fails.
		List<DownFile> list = null;
		try {
			list = DownFile.newInstances(base, getProcessedJsonObject(jObj));
		} catch (InvalidParamException e) {
			error = e.getMessage();
		}

		// Built before the ItemTasks because each one receives it; newCallback is overridable and
		// runs here, before any subclass fields are initialized.
		stateCallback = newCallback();

		itemTasks = new LinkedList<ItemTask>();
		if (base.appendmode) {
			appendedItemTasks = new ConcurrentLinkedQueue<ItemTask>();
		}

		if (list != null && !list.isEmpty()) {
			for (DownFile df : list) {
				ItemTask task = new ItemTask(df, this);
				task.setCallback(stateCallback);
				itemTasks.add(task);
			}
		}

		// Both helpers keep this group and the shared callback and carry out the finish and
		// exception-cancel paths.
		doneProcessTask = new DoneProcessTask(this, stateCallback);
		exceptionCancelTask = new ExceptionCancelTask(this, stateCallback);

		ner = new NetworkExceptionRecord();

		reportInfo = ReportInfo.newInstance(this, jObj.optString("type"));

		if (base.logopen) {
			LogUtil.setLFOpen();
		}
	}

	public void setTaskDoneCallback(TaskDoneCallback cb) {
		this.taskDoneCallback = cb;
	}
	
	/**
	 * Stops every running file, keeping what is downloaded; a paused job keeps its slot in the
	 * queue until resume.
	 */
	public void pause() {
		// Read by taskContinueAfterCheck, so a local check that finishes while paused does not
		// start any file.
		paused = true;
		if (null != itemTasks) {
			for (ItemTask task : itemTasks) {
				task.pause();
			}
		}
		if (null != appendedItemTasks) {
			for (ItemTask task : appendedItemTasks) {
				task.pause();
			}
		}
	}

	/** Goes on from the stage where pause stopped the job: heads, local check, or the files. */
	public void resume() {
		if (!paused) {
			return;
		}
		paused = false;
		// Files have already been started in the Getting stage or in append mode, so they are
		// resumed in place with the same RAM limit.
		if (GroupTaskStage.Getting == gtStage || base.appendmode) {
			if (null != itemTasks) {
				for (ItemTask task : itemTasks) {
					task.resume(ramLimit);
				}
			}
			if (null != appendedItemTasks) {
				for (ItemTask task : appendedItemTasks) {
					task.resume(ramLimit);
				}
			}
		} else if (GroupTaskStage.LocalChecking == gtStage) {
			// A check still running will reach taskContinueAfterCheck, which now sees paused as
			// false; a finished one stopped there, so the check is run again.
			if (null == localCheckFuture || localCheckFuture.isDone()) {
				taskContinue();
			}
		} else if (null != itemTasks && itemTasks.size() > 0) {
			// Heading stage, or no stage yet: the heads are sent again from the start.
			toHeadAndCheckDuplicated();
		}
	}

	/**
	 * Returns Ready or InvalidParams; when callbackFinish is true, a failure also sends the finish
	 * callback and ends the job through taskDone.
	 */
	public ErrorState check(boolean callbackFinish) {
		boolean checkSuc = true;
		// minBytes starts at Long.MAX_VALUE so the first file sets it; with no files it stays
		// there and is logged as is.
		long groupBytes = 0L, minBytes = Long.MAX_VALUE, maxBytes = 0L, tBytes;
		// Every failure returns this one state, and error keeps the message of the last rule that
		// failed.
		ErrorState rets = ErrorState.InvalidParams;
		if (base.appendmode) {
			if (null != itemTasks && itemTasks.size() > 0) {
				error = "append mode must not have tasks";
				LogUtil.e(TAG, error);
				checkSuc = false;
			}
		} else {
			if (null == itemTasks || itemTasks.size() <= 0) {
				error = "invalid downfile or downlist";
				LogUtil.e(TAG, error);
				checkSuc = false;
			}
		}

		if (!base.isAetValid()) {
			error = "invalid [accept_encoding_type], null or one of system/gzip/identity";
			LogUtil.e(TAG, error);
			checkSuc = false;
		}

		if (base.appendmode) {
			if (base.mergemode) {
				error = "[mergemode] not allowed in append mode";
				LogUtil.e(TAG, error);
				checkSuc = false;
			} else if (base.callbackFinishInterval <= 0 && base.callbackFinishCount > 0) {
				error = "[callback_finish_count] must work with [callback_finish_interval] in append mode";
				LogUtil.e(TAG, error);
				checkSuc = false;
			}
		}
		if (!base.mergemode && base.mergefileblock) {
			error = "[mergefileblock] must work with [mergemode]";
			LogUtil.e(TAG, error);
			checkSuc = false;
		}
		if (base.needDecompress() && base.mergefileblock) {
			error = "[decompress_type] not allowed with [mergefileblock]";
			LogUtil.e(TAG, error);
			checkSuc = false;
		}
		if (!base.isDecompressTypeValid()) {
			error = "invalid [decompress_type]: " + base.decompressType + ", only 'zlib' is supported";
			LogUtil.e(TAG, error);
			checkSuc = false;
		}

		// Per-file checks run only when the option rules passed; the loop stops at the first bad
		// file and leaves its message in error.
		if (checkSuc) {
			base.print();
			if (null != itemTasks && itemTasks.size() > 0) {
				for (ItemTask task : itemTasks) {
					DownFile df = task.downFile;
					error = df.check();
					checkSuc = TextUtils.isEmpty(error);
					// etag validation, only valid for list downfile
					if (checkSuc && (!base.isListType() || base.rammode) && !TextUtils.isEmpty(df.etag)) {
						checkSuc = false;
						error = "etag only support list type and non rammode";
					}
					if (!checkSuc) {
						break;
					}
					tBytes = df.size();
					groupBytes += tBytes;
					minBytes = Math.min(minBytes, tBytes);
					maxBytes = Math.max(maxBytes, tBytes);
				}
			}
		}
		if (checkSuc) {
			if (!TextUtils.isEmpty(base.dltFilelist)) {
				// By precedence this fails when count is not positive, or when count minus offset
				// exceeds the file count without withBatch; e.g. count 10, offset 2 and 5 files
				// gives 8 > 5 and fails.
				if (base.dltCount <= 0 || (base.dltCount - base.dltOffset > itemTasks.size()) && !base.withBatch) {
					error = "invalid [count] in downlist";
					LogUtil.e(TAG, error);
				}
				if (base.dltOffset < 0) {
					error = "invalid [offset] in downlist";
					LogUtil.e(TAG, error);
				}
				if (!TextUtils.isEmpty(base.dlListError)) {
					error = base.dlListError;
					LogUtil.e(TAG, error);
				}
			}
			if (TextUtils.isEmpty(base.projectid)) {
				error = "invalid param [projectid], [projectid] is required";
				LogUtil.e(TAG, error);
			}
			if (TextUtils.isEmpty(base.downloadid)) {
				error = "invalid param [downloadid], [downloadid] is required";
				LogUtil.e(TAG, error);
			}
			if (base.priority < 1 || base.priority > 9) {
				error = "invalid param [priority]: " + (int) base.priority + ", which should be [1,9]";
				LogUtil.e(TAG, error);
			}
			if (DownloadType.None == base.getType() || base.invalidInitType){
				error = "invalid param [type], [type] is required and [type] must be one of patch/list/other";
				LogUtil.e(TAG, error);
			}
			// Validation also prepares rammode: ramLimit exists only here, so in other modes
			// startTask and resume receive null.
			if (base.rammode) {
				if (base.callbackFinishFilter) {
					error = "invalid param, [rammode] cannot be used with [callback_finish_filter]";
					LogUtil.e(TAG, error);
				}
				if (base.callbackFinishCount > 0 || base.callbackFinishInterval > 0) {
					LogUtil.w(TAG, "[callback_finish_count] or [callback_finish_interval] will NOT work with [rammode]");
				}
				ramLimit = new RamLimitCount(this);
				if (base.mergemode && !base.mergefileblock) {
					base.mergefileblock = true;
					LogUtil.w(TAG, "when [rammode]=true && [mergemode]=true, [mergefileblock] force to be true");
				}
				if (base.mergemax > base.ramlimit) {
					base.mergemax = base.ramlimit;
					LogUtil.w(TAG, "[mergemax] must not larger than [ramlimit]");
				}
			}
			checkSuc = TextUtils.isEmpty(error);
		}

		if (!checkSuc) {
			if (callbackFinish) {
				if (null != stateCallback) {
					// The finish callback gets no task and the InvalidParams state before taskDone
					// closes the job.
					stateCallback.callbackAdapter.cbFinish(null, rets);
				}
				taskDone();
			}
		} else {
			// Average uses integer division; 3 files totalling 10 bytes log AvgBytes=3.
			LogUtil.i(TAG,
					"Downfile Count=" + itemTasks.size() + " Bytes=" + (groupBytes) + " MinBytes=" + (minBytes)
							+ " MaxBytes=" + (maxBytes)
							+ " AvgBytes=" + ((itemTasks.size() <= 0) ? 0 : (groupBytes / itemTasks.size())));
		}

		return checkSuc ? ErrorState.Ready : rets;
	}

	/**
	 * Sends the finish callback but does not call taskDone; appendTaskInner uses it for each
	 * appended file that fails its own check.
	 */
	public void checkFail(String err, ErrorState cancelState) {
		error = err;
		if (null != stateCallback) {
			stateCallback.callbackAdapter.cbFinish(null, cancelState);
		}
	}

	public void checkFail(String err) {
		checkFail(err, ErrorState.InvalidParams);
	}

	public void start() {
		// The time marks keyed by TAG, this and reportInfo are read later by taskDone and by the
		// localCheckTime computations.
		TimeRecordUtil.mark(TAG);
		TimeRecordUtil.mark(this);
		TimeRecordUtil.mark(reportInfo);
		reportInfo.markStartIf();
//实时统计
		Worker.getLoggerInstance().reportOnStart(reportInfo);

		if (null != stateCallback) {
			stateCallback.onJobStart();
			// With no network, or wifionly without Wi-Fi, a normal job ends with
			// JobFailDoneForNetwork; an append job carries on because its files arrive later.
			if (!ConnectivityUtil.isNetworkAvailable(base) || base.wifionly && !ConnectivityUtil.isWifiAvailable(base)) {
				stateCallback.onNetworkLost();
				if (onNoNetworkWhenStart()) {
					return;
				}
			}
		}
		OrbitClientDns.instance.setTimeout(base.dnsTimeout);
		TimeRecordUtil.mark(base);
		ConfigModel3 cm3 = base.fetchConfig();
		if (null != cm3) {
			// A default config is reported once as CfgFileDownloadFailed through the
			// didStateCallback flag, and the job still continues.
			if (cm3.useDefault && !cm3.didStateCallback) {
				if (null != stateCallback) {
					cm3.didStateCallback = true;
					stateCallback.callbackAdapter.cbFinish(null, ErrorState.CfgFileDownloadFailed);
				}
			}
		}
		// The plugin starts only when the config enables it and the job option asks for it.
		if (null != cm3 && null != cm3.pcdn && cm3.pcdn.enable && base.pcdn) {
			XyVodPlugin.getInstance().checkAndInit(ContextRef.getInstance(null).get(), cm3);
			speedMonitor.setThreshold(cm3.pcdn, base.client, base.isListType());
		}
		// Append jobs stop here; their files come in through appendTask.
		if (base.appendmode) {
			LogUtil.i(TAG, "append mode, no tasks initially");
			return;
		}
		if (null != stateCallback) {
			stateCallback.onLocalCheck();
		}
		if (null == itemTasks || itemTasks.size() <= 0) {
			return;
		}
		toHeadAndCheckDuplicated();
	}

	/**
	 * Sends one head per file and flags duplicates; taskContinue runs once, when the last head
	 * reports done.
	 */
	private void toHeadAndCheckDuplicated() {
		if (preCanceled) {
			LogUtil.i(TAG, "(0)canceled or paused");
			return;
		}
		gtStage = GroupTaskStage.Heading;
		final HeadDoneCallback cb = new HeadDoneCallback() {
			private final AtomicInteger cnt = new AtomicInteger(0);

			@Override
			public void onDone() {
				// The counter is compared with itemTasks.size(), which is why duplicates still
				// call startHead below.
				if (cnt.incrementAndGet() == itemTasks.size()) {
					taskContinue();
				}
			}
		};
		// Two keys per file, the file path and simpleHash, go into one set, hence twice the file
		// count as capacity.
		HashSet<String> set = new HashSet<>(itemTasks.size() * 2);
		for (ItemTask task : itemTasks) {
			String hash = task.downFile.simpleHash();
			// A later file matching an earlier path or hash is marked DuplicatedDownFile; the
			// first one stays normal.
			if (set.contains(task.downFile.filepath) || set.contains(hash)) {
				task.finishState = ErrorState.DuplicatedDownFile;
				task.appendExMsg(ErrorState.DuplicatedDownFile.desc);
			} else {
				set.add(hash);
				set.add(task.downFile.filepath);
			}
			task.startHead(cb);
		}
	}

	private boolean onNoNetworkWhenStart() {
		if (!base.appendmode) {
			stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDoneForNetwork);
			taskDone();
			return true;
		}
		return false;
	}

	/**
	 * Runs the local file check on its own executor; the future is kept so cancel and resume can
	 * act on it.
	 */
	protected void taskContinue() {
		if (preCanceled) {
			LogUtil.i(TAG, "(1)canceled or paused");
			return;
		}
		gtStage = GroupTaskStage.LocalChecking;
		localCheckFuture = LocalFileCheckTask.LocalFileCheckExecutor.submit(new Runnable() {
			@Override
			public void run() {
				boolean checkSuc = fileCheckTask.check(GroupTask.this);
				// A true result ends the runnable here; otherwise the job continues, and any
				// Throwable cancels it with UnknownError.
				if (checkSuc) {
					return;
				}
				try {
					taskContinueAfterCheck();
				} catch (Throwable t) {
					t.printStackTrace();
					LogUtil.e(TAG, "" + t);
					cancelForUnknownError();
				}
			}
		});
	}

	protected void taskContinueAfterCheck() {
		// Checked again because pause or cancel can arrive while the local check runs on the
		// executor.
		if (preCanceled || paused) {
			LogUtil.i(TAG, "(2)canceled or paused");
			return;
		}

		LogUtil.i(TAG, "taskContinueAfterCheck");
		// Client merging runs before mirror distribution on the same group.
		MultiRangeClientMerger3.process(this);

		PlMirrorDistribution5.distribute(this);

		if (null != reportInfo) {
			// Milliseconds since start() marked reportInfo.
			reportInfo.localCheckTime = (int) TimeRecordUtil.getConsumedMilSec(reportInfo);
		}

		GlobalOptions.print();

		// didCancel reads the status cancel() sets first, so a cancel during the check starts
		// nothing; files already in state 12 are skipped.
		if (!didCancel()) {
			gtStage = GroupTaskStage.Getting;
			if (null != stateCallback) {
				stateCallback.onRequestStart();
			}
			JvmRetryUtil.getInstance().delayCheck();
			// 启动所有下载
			if (null != itemTasks && itemTasks.size() > 0) {
				for (ItemTask task : itemTasks) {
					if (12 != task.state) {
						task.startTask(ramLimit);
					}
				}
			}

			Worker.getLoggerInstance().saveIngReportDelay(reportInfo);
		}
		localCheckFuture = null;
	}

	public void cancel() {
		// Set first: didCancel() reads this status, so taskContinueAfterCheck skips starting
		// downloads once cancel() has begun.
		if (null != reportInfo) {
			reportInfo.status = ErrorState.JobCancel.code;
		}
		// Stops the check task and interrupts its future before cancelling files, so no new
		// downloads start afterwards.
		if (null != fileCheckTask) {
			fileCheckTask.cancel();
		}
		if (null != localCheckFuture) {
			localCheckFuture.cancel(true);
		}
		if (null != itemTasks && itemTasks.size() > 0) {
			for (ItemTask task : itemTasks) {
				task.cancel();
			}
		}
		if (null != appendedItemTasks) {
			for (ItemTask task : appendedItemTasks) {
				task.cancel();
			}
		}
		if (null != stateCallback) {
			stateCallback.onError(null, ErrorState.Cancel);
		}
		// Set again last: the cancel callback above stores its own state code in the status.
		if (null != reportInfo) {
			reportInfo.status = ErrorState.JobCancel.code;
		}
	}

	/**
	 * Also true after clean(), which drops reportInfo.
	 */
	public boolean didCancel() {
		return null == reportInfo || reportInfo.status == ErrorState.JobCancel.code;
	}

	public void appendCancel() {
		// Read before the cancels so the callback can tell AppendCancel from
		// Cancel_But_No_Downloading; a null or empty queue gives the latter.
		boolean hasDownloading = null != appendedItemTasks && !appendedItemTasks.isEmpty();
		if (null != appendedItemTasks) {
			for (ItemTask task : appendedItemTasks) {
				task.cancel();
			}
			DownloadClient.clearQueue(base);
			NetworkTimeoutRetryUtil.getInstance().recover(true);
			JvmRetryUtil.getInstance().recoverAll();
		}
		Worker.getLoggerInstance().reportOnAc(reportInfo);
		// Counters and report data for the appended items are reset before the cancel callback
		// goes out.
		resetOnAppendCancel();
		if (null != stateCallback) {
			stateCallback.onError(null, hasDownloading ? ErrorState.AppendCancel : ErrorState.Cancel_But_No_Downloading);
		}
	}

	/**
	 * Splits the request when needed and appends each part; if the split itself throws, parts
	 * stays null and the whole object is appended as one.
	 */
	public void appendTask(JSONObject jsonObject, String idWithAction) {
		JSONObject[] parts = null;
		try {
			parts = GroupTaskFactory.splitIfNeed(jsonObject);
			if (parts.length > 0) {
				for (int i = 0, len = parts.length; i < len; i++) {
					appendTaskInner(parts[i], idWithAction);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// When parts is already set, the exception came from appending a part, so the object
			// is not appended a second time.
			if (null == parts) {
				appendTaskInner(jsonObject, idWithAction);
			}
		}

	}

	public void appendTaskInner(JSONObject jsonObject, String idWithAction) {
		// Each refused append gets two states tied to idWithAction: NetworkLost, then
		// Append_But_No_Network.
		if (!ConnectivityUtil.isNetworkAvailable(base) || base.wifionly && !ConnectivityUtil.isWifiAvailable(base)) {
			if (null != stateCallback) {
				CancelCallbackAdapter.callbackStateWithId(base.downloadid, idWithAction, stateCallback.callbackAdapter.callback, ErrorState.NetworkLost);
				CancelCallbackAdapter.callbackStateWithId(base.downloadid, idWithAction, stateCallback.callbackAdapter.callback, ErrorState.Append_But_No_Network);
			}
			return;
		}

		// Marks the start time of appending only once, for the first append.
		TimeRecordUtil.markIfNotExist(appendedItemTasks);

		List<DownFile> list = null;
		try {
			list = DownFile.newInstances(base, jsonObject);
		} catch (InvalidParamException e) {
			if (null != stateCallback) {
				CancelCallbackAdapter.callbackStateWithId(base.downloadid, idWithAction, stateCallback.callbackAdapter.callback, ErrorState.InvalidParams);
			}
		}
		// A parse failure has already sent InvalidParams for this id; nothing is added.
		if (null == list) {
			return;
		}

		String err = DownFile.checkDlList(base, jsonObject, list.size());
		ErrorState ces = ErrorState.InvalidParams;
		// An empty list replaces any checkDlList message with NoDownfileOrDownlist.
		if (list.isEmpty()) {
			ces = ErrorState.NoDownfileOrDownlist;
			err = "invalid downfile or downlist";
		}

		if (TextUtils.isEmpty(err)) {
			if (null != base && null != reportInfo) {
				PlMirrorDistribution5.distribute4Append(base, reportInfo, list);
			}

			String hash = null;
			HashSet<String> set = new HashSet<>(list.size() * 2);
			ItemTask task;
			for (DownFile df : list) {
				err = df.check();
				// A bad file is reported through checkFail and skipped without being queued; the
				// remaining files still go on.
				if (!TextUtils.isEmpty(err)) {
					checkFail(err);
					continue;
				}

				task = new ItemTask(df, this);
				task.setCallback(stateCallback);
				task.groupReport = reportInfo;
				appendedItemTasks.add(task);
				state = -1;
				long downfileSize = df.size();
				appendedSized += downfileSize;

				// A file already complete on disk is queued, marked as served from disk and
				// finished at once, without entering the duplicate set.
				if (LocalFileCheckTask.checkDl(task.downFile)) {
					task.via = Via.Disk;
					task.taskAlreadyDone();
					continue;
				}
				if (firstAppend) {
					firstAppend = false;
					reportInfo.localCheckTime = (int) TimeRecordUtil.getConsumedMilSec(reportInfo);
					GlobalOptions.print();
					if (null != stateCallback) {
						stateCallback.onRequestStart();
					}
				}
				hash = df.simpleHash();
				// Duplicates are checked only within this one append call, and a duplicate is
				// still started.
				if (set.contains(hash) || set.contains(df.filepath)) {
					task.finishState = ErrorState.DuplicatedDownFile;
					task.appendExMsg(ErrorState.DuplicatedDownFile.desc);
				} else {
					set.add(hash);
					set.add(df.filepath);
				}

				task.startTask(ramLimit);
			}

			Worker.getLoggerInstance().saveIngReportDelay(reportInfo);
		} else if (!(err.isEmpty() || (null == stateCallback))) {
			CancelCallbackAdapter.callbackStateWithId(base.downloadid, idWithAction, stateCallback.callbackAdapter.callback, ces);
		}
	}

	public void cancelForNotEnoughSpace() {
		cancelForException(ErrorState.JobFailDoneForStorage, ErrorState.SpaceNotEnough);
	}

	public void cancelForNetworkBreak() {
		cancelForException(ErrorState.JobFailDoneForNetwork, ErrorState.LinkError);
	}

	public void cancelForUnknownError() {
		cancelForException(ErrorState.JobFailDone, ErrorState.UnknownError);
	}

	/**
	 * jobState is the state for the job and finishState the state for each file; the
	 * exception-cancel helper carries both out.
	 */
	public void cancelForException(ErrorState jobState, ErrorState finishState) {
		exceptionCancelTask.cancelForException(jobState, finishState);
	}

	/**
	 * Hook for subclasses to change the JSON before parsing; this class passes it through.
	 */
	protected JSONObject getProcessedJsonObject(JSONObject jObj) {
		return jObj;
	}

	protected StatePlusCallback newCallback() {
		return new StatePlusCallback();
	}

	public StatePlusCallback getCallback() {
		return stateCallback;
	}

	public void taskDone(ItemTask task, ErrorState es) {
		doneProcessTask.taskDone(task, es);
	}

	/**
	 * Folds the stats of every queued appended item into the job totals and clears the queue; on
	 * AppendCancel nothing is counted, but the queue is still cleared.
	 */
	void onSegmentEnd(ErrorState es) {
		LogUtil.i(TAG, "onSegmentEnd");
		if (ErrorState.AppendCancel != es) {
			reportInfo.appendSegment();
			for (ItemTask task : appendedItemTasks) {
				if (12 != task.state) {
					segmentCnt++;
				}
				if (task.state == 0) {
					normalizedBytes += task.bytesRead;
				}
				// For example, 1000 bytes read by an item with checkSuc false add 950.
				callbackBytes += task.checkSuc ? task.bytesRead : task.bytesRead * 95L / 100L;
				callbackBytesTransfer += task.bytesTransfer;
			}
		}
		appendedItemTasks.clear();
		if (ErrorState.AppendCancel != es) {
			Worker.getLoggerInstance().saveIngReport(reportInfo);
		}
	}

	/**
	 * Same accounting as onSegmentEnd for one finished item, which also leaves the queue; the
	 * report save is delayed 3000 ms.
	 */
	void onOneItemEnd(ItemTask task, ErrorState es) {
		LogUtil.i(TAG, "onOneItemEnd");
		if (ErrorState.AppendCancel == es || task == null) {
			return;
		}
		appendedItemTasks.remove(task);
		if (null != reportInfo) {
			reportInfo.appendOne(task);
		}
		if (12 != task.state) {
			segmentCnt++;
		}
		if (task.state == 0) {
			normalizedBytes += task.bytesRead;
		}
		callbackBytes += task.checkSuc ? task.bytesRead : task.bytesRead * 95L / 100L;
		callbackBytesTransfer += task.bytesTransfer;
		if (null != reportInfo) {
			Worker.getLoggerInstance().saveIngReportDelay(reportInfo, 3000L);
		}
	}

	private void resetOnAppendCancel() {
		finishCnt.set(0);
		sucCnt.set(0);
		failCnt.set(0);
		segmentCnt = 0;
		callbackBytes = 0L;
		callbackBytesTransfer = 0L;
		normalizedBytes = 0L;
		appendedSized = 0L;
		reportInfo.resetOnAppendCancel();
		TimeRecordUtil.getConsumedMilSec(appendedItemTasks);
	}

	/**
	 * Uses the time mark on this, falling back to the TAG mark when that gives zero or less; then
	 * summarizes, reports the end and notifies the TaskDoneCallback.
	 */
	void taskDone() {
		timeConsumed = TimeRecordUtil.getConsumedMilSec(this);
		if (0 >= timeConsumed) {
			timeConsumed = TimeRecordUtil.getConsumedMilSec(TAG);
		}
		TimeRecordUtil.print(base);
		doOnEnd();
		Worker.getLoggerInstance().reportOnEnd(reportInfo);
		if (null != taskDoneCallback) {
			taskDoneCallback.onDone();
		}
	}

	/**
	 * Returns early with no files, as in append mode, leaving speed unchanged.
	 */
	private void doOnEnd() {
		if (null == itemTasks || itemTasks.size() <= 0) {
			return;
		}
		DownloadClient.clearQueue(base);
		NetworkTimeoutRetryUtil.getInstance().recover(true);
		JvmRetryUtil.getInstance().recoverAll();

		long fsSize = 0L, fsBytes = 0L;
		for (ItemTask task : itemTasks) {
			fsSize += task.bytesTotal;
			fsBytes += task.bytesTransfer;
		}

		float mspeed = 0;
		if (0 != fsBytes) {
			if (0 < timeConsumed) {
				// Bytes per millisecond times 1000 gives bytes per second; 5,000,000 bytes in 2500
				// ms gives 2,000,000.
				mspeed = (float) (fsBytes / ((double) timeConsumed) * 1000);
			}
		}
		speed = mspeed;

		LogUtil.i(TAG, "Finish Count=" + itemTasks.size() + " Bytes=" + fsSize + " Success=" + sucCnt.get() + " DownBytes=" + fsBytes + " DownCost=" + (timeConsumed / ((double) 1000)) + " DownSpeed=" + mspeed);
		HttpDnsModel2.resetFlag();
	}

	/**
	 * Breaks the link between reportInfo and this group in both directions; afterwards didCancel
	 * returns true.
	 */
	public void clean() {
		cleaned = true;
		if (null != reportInfo) {
			reportInfo.groupTask = null;
			reportInfo = null;
		}
		if (null != itemTasks) {
			itemTasks.clear();
		}
	}

	/**
	 * Forwards each state to a CallbackAdapter bound to this group and the job callback, gating
	 * start, local-check and request-start events on the group state.
	 */
	class StatePlusCallback implements StateCallback {
		final CallbackAdapter callbackAdapter;

		StatePlusCallback() {
			callbackAdapter = new CallbackAdapter(GroupTask.this, jobCallback);
		}

		@Override
		public void onProgress() {
			callbackAdapter.onProgress();
		}

		@Override
		public void onFinish(ItemTask task) {
			callbackAdapter.onFinish(task);
		}

		@Override
		public void onError(ItemTask task, ErrorState es) {
			callbackAdapter.onError(task, es);
		}

		@Override
		public void onJobStart() {
			if (-100 == state) {
				callbackAdapter.onJobStart();
				state = -1;
			}
		}

		@Override
		public void onLocalCheck() {
			if (12 != state) {
				callbackAdapter.onLocalCheck();
			}
		}

		@Override
		public void onRequestStart() {
			if (12 != state) {
				callbackAdapter.onRequestStart();
			}
		}

		@Override
		public void onNetworkLost() {
			callbackAdapter.onNetworkLost();
		}

		@Override
		public void onDownloadRetry(short retryType) {
			callbackAdapter.onDownloadRetry(retryType);
			if (null != reportInfo) {
				// The report keeps the retry type (1 a plain retry, 2 a mode retry), capped at 2.
				reportInfo.dl_retry = (short) Math.min(2, retryType);
			}
		}

		@Override
		public void onSpaceNotEnough() {
			callbackAdapter.onSpaceNotEnough();
		}

		@Override
		public void onOtherStateCallback(ItemTask task, ErrorState es) {
			callbackAdapter.onOtherStateCallback(task, es);
		}
	}

	/**
	 * The app-switch flag is saved to the report at once; networkSwitch only sets its flag.
	 */
	public void appSwitch() {
		if (null != reportInfo) {
			reportInfo.app_switch = 1;
			Worker.getLoggerInstance().saveIngReport(reportInfo);
		}
	}

	public void networkSwitch() {
		if (null != reportInfo) {
			reportInfo.network_switch = 1;
		}
	}

	/**
	 * Always true here; subclasses can override it.
	 */
	protected boolean isGroupTaskProcessDone() {
		return true;
	}
}
