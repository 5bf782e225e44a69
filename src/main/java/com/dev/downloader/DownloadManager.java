/*
 * Static entry point of a download engine that turns JSON commands into jobs and runs them per
 * client. process parses each command on the client worker, picks a client name (the given one, or
 * "append"/"default" by method id), keys that client's DmUnit and callback by the name's hash, and
 * calls the matching method. Most methods only wrap their arguments in a Message for the same
 * worker, so DownloadMessageHandler changes each unit's queue, running and paused lists in message
 * order. Each unit runs at most one GroupTask: a job waits in the queue until handlerStart finds
 * the unit free, and a task's done callback posts MSG_PRODUCED, which frees the slot and starts
 * the next job. init must run first; until then most entry points log an error and return.
 */
package com.dev.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.adapter.ConfigCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.ParamConst;
import com.dev.downloader.constant.Version;
import com.dev.downloader.model.CancelTarget;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DmUnit;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.SubStore;
import com.dev.downloader.plugin.KnetH3;
import com.dev.downloader.plugin.QuicH3;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.GroupTaskFactory;
import com.dev.downloader.task.TmpFileCheckTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.AppdumpUtil;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.JvmRetryUtil;
import com.dev.downloader.utils.LifeCycleUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.ReportInitialization;
import com.dev.downloader.utils.SpUtil;
import com.netease.ntunisdk.kas.DaemonUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

  private static final String TAG = DownloadManager.class.getSimpleName();

  /**
   * Set once by the first init call; guarded entry points return early while it is false.
   */
  private static boolean init = false;
  /**
   * Overwritten by every init call, even after the first, and read through debugOpen.
   */
  private static boolean debug = false;

  /**
   * Running-task limit per unit; handlerStart starts a queued job only while ingJob holds fewer
   * tasks, so with 1 each client runs one job at a time.
   */
  private static final int MAX_ING_CNT = 1;
  /**
   * Units keyed by client index (a client name's hash, or ParamConst.DEFAULT_CLIENT_INDEX);
   * getDmUnit adds missing ones and nothing here removes any.
   */
  private static SparseArray<DmUnit> dmUnits;
  /**
   * Keys also come from download id hashes, since process falls back to one and addCallback hashes
   * whatever key it is given; two keys with equal hashCode share one entry.
   */
  private static SparseArray<DownloadJobCallback> cbUnit; //client name hash -> callback
  // guards cbUnit
  private static final Object cbUnitLock = new Object();

  // message codes handled on the client worker
  private static final int MSG_ENQUEUE = -201;
  /**
   * Sent by groupTaskDone when a task ends or fails its checks; the handler then frees the slot
   * and starts the next queued job.
   */
  private static final int MSG_PRODUCED = -202;
  private static final int MSG_CANCEL_ACTIVE = -203;
  private static final int MSG_CANCEL_PENDING = -204;
  /**
   * Public, like the two codes at the end; the handler applies it to the running tasks of every
   * unit, whichever client arg1 names.
   */
  public static final int MSG_NETWORK_SWITCH = -206;
  private static final int MSG_APPEND_STOP = -210;
  private static final int MSG_APPEND_DATA = -211;
  private static final int MSG_APPEND_START = -212;
  private static final int MSG_APPEND_CANCEL = -213;
  private static final int MSG_CANCEL_PENDING_TARGET = -215;
  private static final int MSG_PAUSE_TASK = -220;
  private static final int MSG_RESUME_TASK = -221;
  public static final int MSG_DAEMON_ENABLED = -231;
  public static final int MSG_APP_BACK_FRONT = -232;

  // task state value that is skipped by cancel, pause and session lookup
  private static final int TASK_ING = -100;

  /**
   * Runs on the client worker: each message carries the client index in arg1 and its argument in
   * obj, and every case reads or changes unit state here.
   */
  private static class DownloadMessageHandler implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {

      int clientIndex = msg.arg1;
      // A zero arg1 selects the default client, the same mapping preCancel uses.
      clientIndex = clientIndex == 0 ? ParamConst.DEFAULT_CLIENT_INDEX : clientIndex;
      // getDmUnit creates the unit if it is missing, so every message has a unit even for a client
      // first seen here.
      DmUnit dmUnit = getDmUnit(clientIndex);

      switch (msg.what){
        case MSG_ENQUEUE:{
          SubStore subStore = (SubStore)msg.obj;

          //check duplicated downloadId
          if (hasIdenticalDownloadId(dmUnit, subStore)){
            // A duplicate is reported to its own callback, if any, and dropped without entering
            // the queue.
            if (null != subStore.callback) {
              CancelCallbackAdapter.callbackStateWithId(subStore.downloadid, subStore.callback, ErrorState.IdenticalDownloadId);
            }
            break;
          }

          // Adding then calling handlerStart starts the job at once when the unit is idle;
          // otherwise it waits for the MSG_PRODUCED of the running task.
          dmUnit.queue.add(subStore);
          handlerStart(dmUnit);
          break;
        }
        case MSG_PRODUCED:{
          GroupTask task = (GroupTask)msg.obj;
          // The finished task leaves both lists, so a task paused before it ended is not resumed
          // later.
          dmUnit.ingJob.remove(task);
          dmUnit.pausedJob.remove(task);
          handlerStart(dmUnit);
          break;
        }
        case MSG_CANCEL_ACTIVE:{
          boolean callback = false;

          // Tasks whose state equals TASK_ING are skipped and stay in ingJob; the others are
          // removed before cancel so the slot is free. Only a call that cancelled nothing gets a
          // reply here.
          Iterator<GroupTask> iterator = dmUnit.ingJob.iterator();
          while (iterator.hasNext()) {
            GroupTask task = iterator.next();
            if (TASK_ING != task.state) {
              iterator.remove();
              task.cancel();
              callback = true;
            }
          }

          if(callback == false) {
            CancelCallbackAdapter.callbackState((DownloadJobCallback)msg.obj, ErrorState.Cancel_But_No_Downloading);
          }
          break;
        }
        case MSG_PAUSE_TASK:{
          CancelTarget ct = (CancelTarget) msg.obj;

          // Paused tasks stay in ingJob, so the unit still counts as busy and handlerStart starts
          // nothing new; pausedJob only records them for resume.
          boolean callback = false;
          for(GroupTask task : dmUnit.ingJob) {
            // With no download id, every task not in TASK_ING is paused; with one, each task whose
            // id matches is paused whatever its state.
            if(TextUtils.isEmpty(ct.downloadid)) {
              if (TASK_ING != task.state) {
                task.pause();
                dmUnit.pausedJob.add(task);
                callback = true;
              }
            } else {
              if(TextUtils.equals(ct.downloadid, task.base.downloadid)){
                task.pause();
                dmUnit.pausedJob.add(task);
                callback = true;
              }
            }
          }

          if(callback == false) {
            CancelCallbackAdapter.callbackState(ct.callback, ErrorState.Cancel_But_No_Downloading);
          }
          break;
        }
        case MSG_RESUME_TASK:{
          CancelTarget ct = (CancelTarget) msg.obj;

          boolean callback = false;
          // Resume walks pausedJob only; the tasks never left ingJob, so nothing is restarted
          // through handlerStart.
          Iterator<GroupTask> iterator = dmUnit.pausedJob.iterator();
          while (iterator.hasNext()) {
            GroupTask task = iterator.next();
            // An empty id resumes every paused task, otherwise only those with an equal id.
            // Resumed tasks are removed, so a second resume finds nothing and replies
            // Cancel_But_No_Downloading.
            if(TextUtils.isEmpty(ct.downloadid)) {
              task.resume();
              iterator.remove();
              callback = true;
            } else {
              if(TextUtils.equals(ct.downloadid, task.base.downloadid)) {
                task.resume();
                iterator.remove();
                callback = true;
              }
            }
          }

          if(callback == false) {
            CancelCallbackAdapter.callbackState(ct.callback, ErrorState.Cancel_But_No_Downloading);
          }
          break;
        }
        case MSG_CANCEL_PENDING:{
          boolean callback = false;

          // Drains the whole queue, cancelling each job instead of starting it; the reply is
          // JobQueueClear when at least one was removed and Cancel_But_No_Waiting when the queue
          // was already empty.
          while(!dmUnit.queue.isEmpty()) {
            SubStore pending = dmUnit.queue.poll();
            if (null != pending) {
              pending.cancel();
              callback = true;
            }
          }

          DownloadJobCallback cb = (DownloadJobCallback) msg.obj;
          if (!callback) {
            CancelCallbackAdapter.callbackState(cb, ErrorState.Cancel_But_No_Waiting);
          } else {
            CancelCallbackAdapter.callbackState(cb, ErrorState.JobQueueClear);
          }
          break;
        }
        case MSG_CANCEL_PENDING_TARGET:{
          CancelTarget ct = (CancelTarget) msg.obj;
          boolean callback = false;

          // Queued jobs are searched in every unit, not only this client's, and each one matching
          // isTarget is removed and cancelled.
          for(int i=0;i<dmUnits.size();++i)
          {
            Iterator<SubStore> iterator = dmUnits.valueAt(i).queue.iterator();
            while (iterator.hasNext()){
              SubStore pending = iterator.next();
              if (null != pending && pending.isTarget(ct.downloadid)) {
                iterator.remove();
                pending.cancel();
                callback = true;
              }
            }
          }


          // When a queued job matched, the handler returns here: running tasks with the same id
          // are left alone and this case sends no reply.
          if(callback){
            return false;
          }

          // Only this client's running tasks are checked, by exact download id equality; a miss in
          // both places is reported together with the id.
          Iterator<GroupTask> iterator = dmUnit.ingJob.iterator();
          while (iterator.hasNext()) {
            GroupTask task = iterator.next();
            if (TextUtils.equals(ct.downloadid, task.base.downloadid)) {
              iterator.remove();
              task.cancel();
              callback = true;
            }
          }

          DownloadJobCallback cb = ct.callback;
          if (!callback) {
            CancelCallbackAdapter.callbackStateWithId(ct.downloadid, cb, ErrorState.Cancel_But_No_Downloading);
          }

          break;
        }
        case MSG_NETWORK_SWITCH:
          // Every running task of every unit is told about the network change; queued jobs are
          // not.
          for(int i=0;i<dmUnits.size();++i)
          {
            DmUnit d = dmUnits.valueAt(i);
            for(GroupTask task : d.ingJob) {
              task.networkSwitch();
            }
          }
          break;
        case MSG_APP_BACK_FRONT:
          // After notifying running tasks, the idle timer follows the global state: any unit with
          // a running or queued job ends it, and it starts only when all units are empty.
          for (int i = 0; i < dmUnits.size(); ++i) {
            DmUnit d = dmUnits.valueAt(i);
            for (GroupTask task : d.ingJob) {
              task.appSwitch();
            }
          }
          boolean running = false;
          for (int i = 0; i < dmUnits.size(); ++i) {
            DmUnit d = dmUnits.valueAt(i);
            if (null != d && (!d.ingJob.isEmpty() || !d.queue.isEmpty())) {
              running = true;
              break;
            }
          }
          if (running) {
            DaemonUtil.endIdleTimer();
          } else {
            DaemonUtil.startIdleTimer();
          }
          break;
        case MSG_APPEND_DATA: {
          SubStore subStore = (SubStore)msg.obj;

          // Data goes only to this unit's running append task; without one, the error names both
          // the download id and the append id.
          GroupTask appendJob = getAppendedJob(dmUnit);

          if (null == appendJob) {
            CancelCallbackAdapter.callbackStateWithId(subStore.downloadid, subStore.appendid,
                subStore.callback, ErrorState.Append_But_No_Appending);
          } else {
            appendJob.appendTask(subStore.jsonObject, subStore.appendid);
          }

          // erase runs on both paths, after the json has been handed over.
          subStore.erase();

          break;
        }
        case MSG_APPEND_START:{
          SubStore subStore = (SubStore)msg.obj;

          // An append session starts only on an idle unit: an existing append task and any other
          // running task are each rejected with their own state.
          if (null != getAppendedJob(dmUnit)){
            CancelCallbackAdapter.callbackStateWithId(subStore.downloadid, subStore.callback,
                ErrorState.Append_But_Has_Appending);
            break;
          }

          //a download is already running
          if (!dmUnit.ingJob.isEmpty()) {
            CancelCallbackAdapter.callbackStateWithId(subStore.downloadid, subStore.callback,
                ErrorState.Append_But_Has_Downloading);
            break;
          }

          // Queued like a normal job; appendStart has already set appendmode in its json.
          dmUnit.queue.add(subStore);
          handlerStart(dmUnit);
          break;
        }
        case MSG_APPEND_STOP:{
          // Stop cancels the whole append task, while MSG_APPEND_CANCEL calls appendCancel on it;
          // both reply Stop_But_No_Appending when this unit has none.
          GroupTask appendJob = getAppendedJob(dmUnit);
          if (null == appendJob) {
            CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
            break;
          }

          appendJob.cancel();

          break;
        }
        case MSG_APPEND_CANCEL:{
          GroupTask appendJob = getAppendedJob(dmUnit);
          if (null == appendJob) {
            CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
            break;
          }

          appendJob.appendCancel();

          break;
        }
        case MSG_DAEMON_ENABLED: {
          // Only ends the idle timer; handlerStart and MSG_APP_BACK_FRONT decide when it starts
          // again.
          DaemonUtil.endIdleTimer();
          break;
        }
      }
      return false;
    }

    /**
     * Starts at most one queued job for the unit. Example: ingJob holds one append task and a
     * normal job is at the queue head; size 1 reaches MAX_ING_CNT, the append task is found, so
     * that job is polled and answered with Append_But_Has_Appending instead of waiting. With a
     * normal task running, the job stays queued.
     */
    private void handlerStart(DmUnit dmUnit){
      if (dmUnit.ingJob.size() >= MAX_ING_CNT) {
        LogUtil.i(TAG, "max cnt reach");

        GroupTask appendTask = getAppendedJob(dmUnit);

        //append to append
        if (null != appendTask) {
          SubStore subStore = dmUnit.queue.poll();
          if(null != subStore) {
            CancelCallbackAdapter.callbackStateWithId(subStore.downloadid, subStore.callback,
                ErrorState.Append_But_Has_Appending);
          }
        }
        return;
      }
      SubStore subStore = dmUnit.queue.poll();
      if (null != subStore) {
        // In the background the idle timer ends before the job is produced.
        if (LifeCycleUtil.isBackground) {
          DaemonUtil.endIdleTimer();
        }
        GroupTask task = null;
        // produce returns null when checks fail and then posts MSG_PRODUCED itself, so the next
        // queued job is tried by a later message; an OutOfMemoryError while building is reported
        // as ParseParamOOM and posts no such message.
        try {
          task = produce(dmUnit, subStore);
        } catch (OutOfMemoryError e) {
          CancelCallbackAdapter.callbackStateWithId(subStore.downloadid, subStore.callback,
              ErrorState.ParseParamOOM);
        }

        if (null != task) {
          // ingJob holds the task before start, so later messages already see the unit as busy.
          dmUnit.ingJob.add(task);
          task.start();
        }
        // The SubStore is erased once produce has used it, whether a task was built or not.
        subStore.erase();
      } else {
        // With nothing queued and the app in the background, the idle timer starts only when no
        // unit has a running task; unlike MSG_APP_BACK_FRONT, queued jobs in other units are not
        // counted here.
        if (LifeCycleUtil.isBackground) {
          boolean running = false;
          for (int i = 0; i < dmUnits.size(); ++i) {
            DmUnit d = dmUnits.valueAt(i);
            if (null != d && !d.ingJob.isEmpty()) {
              running = true;
              break;
            }
          }
          if (!running) {
            DaemonUtil.startIdleTimer();
          }
        }
      }
    }
  }

  /**
   * initialize the download manager
   *
   * @param context context
   */
  public static void init(Context context){
    init(context, false);
  }
  /**
   * initialize the download manager; later calls only update the debug flag
   *
   * @param context context
   * @param debug debug flag
   */
  public static void init(Context context, boolean debug){
    DownloadManager.debug = debug;
    if(init == false){
      ModulesManager.getInst().init(context);
      // dmUnits and cbUnit exist only after this point; the default unit is created up front.
      dmUnits = new SparseArray<>();
      dmUnits.put(ParamConst.DEFAULT_CLIENT_INDEX, new DmUnit(ParamConst.DEFAULT_CLIENT_INDEX));
      //create callback unit
      cbUnit = new SparseArray<>();

      // Registers the handler for the message codes above on the client worker.
      Worker.registerCallback(Worker.getClientInstance(), new DownloadMessageHandler());

      GlobalOptions.init(context);
      ConnectivityUtil.init(context);
      NetworkTimeoutRetryUtil.getInstance();
      JvmRetryUtil.getInstance();
      QuicH3.getInstance().init(context);
      KnetH3.getInstance().init(context);
      LogUtil.init(context);
      SpUtil.init(context);
      ContextRef.getInstance(context);
      LifeCycleUtil.registerLifeCycle(context);
      AppdumpUtil.init();

      // The flag is set only after every helper above has been initialised, so guarded calls still
      // return early until then.
      init = true;
      LogUtil.i_f(TAG, "OrbitSDK Version: " + Version.value);
      LogUtil.i_f(TAG, "base file folder: " + context.getExternalFilesDir(null));

      ReportInitialization.doInitially();
    }
  }

  /**
   * new task notify
   *
   * @param obj json to control download
   */
  public static void process(final String obj) {
    process(obj, null);
  }

  /**
   * new task notify
   *
   * @param obj json to control download
   * @param defaultCallback callback used instead of the one registered for the client
   */
  public static void process(final String obj, final DownloadJobCallback defaultCallback) {
    // Without init the command is dropped without any callback.
    if (!init){
      LogUtil.e(TAG, "not init");
      return;
    }

    // Parsing and dispatch run on the client worker; messages sent by the called methods go to the
    // same worker and are handled after this runnable returns.
    Worker.getClientInstance().post(new Runnable() {
      @Override
      public void run() {
        try {
          LogUtil.i(TAG, obj);
          JSONObject jo = new JSONObject(obj);
          // methodId falls back to the lower-case key methodid; when both are missing it is empty,
          // which maps to the default client and ends in the unknown-method log.
          String methodId = jo.optString("methodId", jo.optString("methodid"));
          String clientName = jo.optString("client", getDefaultClientName(methodId));
          String downloadId = jo.optString("downloadid", "");
          // The chosen client name is written back into the json so later steps that read it see
          // the same name.
          jo.put("client", clientName);
          // The client name's hash is the DmUnit key and the callback key, so a callback
          // registered through addCallback with this client name is the one found here, and one
          // registered with the job's download id next. For example, "default" and "append" each
          // get their own unit and queue.
          int index = clientName.hashCode();

          // A non-null defaultCallback always wins over any registered callback.
          DownloadJobCallback thisCb = getCallback(index, defaultCallback);
          if (null == thisCb && !TextUtils.isEmpty(downloadId)) {
            thisCb = getCallback(downloadId.hashCode(), null);
          }
          // Called for its side effect: the unit for this client exists before any message for it
          // is handled.
          getDmUnit(index);

          // Method ids are matched ignoring case, including the mixed-case downloadCleanTmp and
          // downloadQueryTmp.
          if ("download".equalsIgnoreCase(methodId)) {
            start(index, jo, thisCb);
          } else if ("downloadcancel".equalsIgnoreCase(methodId)) {
            // A download id turns cancel into a targeted cancel of queued or running jobs; without
            // one, the client's running tasks are cancelled.
            if(!TextUtils.isEmpty(downloadId)) {
              cancelPendingTarget(index, downloadId, thisCb);
            } else {
              cancelActive(index, thisCb);
            }
          } else if ("downloadqueueclear".equalsIgnoreCase(methodId)) {
            cancelPending(index, thisCb);
          } else if ("downloadcancelall".equalsIgnoreCase(methodId)) {
            // Ignores the client: every existing unit gets a queue clear and a cancel, each
            // answered through the same callback.
            cancelAll(thisCb);
          } else if ("downloadinit".equalsIgnoreCase(methodId)) {
            initConfig(jo, downloadId, clientName, thisCb);
          } else if("downloadCleanTmp".equalsIgnoreCase(methodId)) {
            cleanTmp(downloadId, clientName, thisCb);
          } else if ("downloadsetoptions".equalsIgnoreCase(methodId)){
            setOptions(clientName, jo);
          } else if ("downloadgetoptions".equalsIgnoreCase(methodId)
              || "downloadversion".equalsIgnoreCase(methodId)) {
            getOptions(jo, thisCb);
          } else if ("downloadappendstart".equalsIgnoreCase(methodId)) {
            appendStart(index, jo, thisCb);
          } else if ("downloadappendend".equalsIgnoreCase(methodId)) {
            appendStop(index, thisCb);
          } else if ("downloadappend".equalsIgnoreCase(methodId)) {
            append(index, jo, thisCb);
          } else if ("downloadappendcancel".equalsIgnoreCase(methodId)) {
            appendCancel(index, thisCb);
          } else if ("downloadsuspend".equalsIgnoreCase(methodId)) {
            pauseTargetOrActive(index, downloadId, thisCb);
          } else if ("downloadresume".equalsIgnoreCase(methodId)) {
            resumeTargetOrPaused(index, downloadId, thisCb);
          } else if ("downloadQueryTmp".equalsIgnoreCase(methodId)) {
            queryTmp(jo, downloadId, clientName, thisCb);
          } else {
            LogUtil.e(TAG, "unknown methodId: " + methodId);
          }
        } catch (Exception e) {
          e.printStackTrace();
          LogUtil.e(TAG, "" + e);
        } catch (OutOfMemoryError e) {
          e.printStackTrace();
          CancelCallbackAdapter.callbackState(defaultCallback, ErrorState.ParseParamOOM);
        }
      }
    });
  }

  /**
   * get dmUnit from downloadManager subSpace, creating it if missing
   *
   * @param idx dmUnit index
   * @return DmUnit
   */
  private static DmUnit getDmUnit(int idx){
    // Creates units lazily; this runs both on the worker and on callers' threads through
    // preCancel.
    if(dmUnits.get(idx) == null) {
      dmUnits.put(idx, new DmUnit(idx));
    }
    return dmUnits.get(idx);
  }

  /**
   * default client name for a methodId
   *
   * @param methodId method id
   * @return client name
   */
  private static String getDefaultClientName(String methodId){
    // Locale.US keeps the lower-casing independent of the device language; for example
    // downloadAppendStart and downloadappend map to append, download maps to default.
    if(methodId.toLowerCase(Locale.US).startsWith("downloadappend")) {
      return "append";
    } else {
      return "default";
    }
  }

  /**
   * check task, and add
   *
   * @param index client name index
   * @param jo task json
   * @param callback callback
   */
  public static void start(int index, JSONObject jo, DownloadJobCallback callback) {
    if (!init){
      LogUtil.e(TAG, "not init");
      return;
    }

    // Only wraps the job; duplicate checks and task creation happen on the worker.
    SubStore subStore = new SubStore(jo, callback);

    //enqueue
    Message.obtain(Worker.getClientInstance(), MSG_ENQUEUE, index, 0, subStore).sendToTarget();
  }

  /**
   * Builds a task for a queued job and returns it only if it passes every check: a parse error
   * from the factory, an id already in the unit's idSet, or a check(false) result other than Ready
   * each call checkFail and groupTaskDone, then return null. A passing task reserves its id and
   * gets a done callback that releases the slot.
   */
  private static GroupTask produce(final DmUnit dmUnit, SubStore subStore){
    final GroupTask groupTask = GroupTaskFactory.newGroupTask(subStore);

    //param resolve error
    if (!TextUtils.isEmpty(groupTask.error)) {
      groupTask.checkFail(groupTask.error);
      groupTaskDone(dmUnit, groupTask);
      return null;
    }

    // has same downloadId
    if (dmUnit.idSet.contains(groupTask.base.downloadid)){
      groupTask.checkFail("duplicate downloadid: " + groupTask.base.downloadid);
      groupTaskDone(dmUnit, groupTask);
      return null;
    }

    ErrorState errorState = groupTask.check(false);
    if (ErrorState.Ready != errorState) {
      groupTask.checkFail(groupTask.error, errorState);
      groupTaskDone(dmUnit, groupTask);
      return null;
    }

    // The id is held from here until groupTaskDone, so a second job with it fails the idSet check
    // above.
    dmUnit.idSet.add(groupTask.base.downloadid);

    // onDone goes through groupTaskDone, which is how a finished task frees its unit.
    groupTask.setTaskDoneCallback(new TaskDoneCallback(){
      @Override
      public void onDone() {
        groupTaskDone(dmUnit, groupTask);
      }
    });
    return groupTask;
  }

  //MSG_PRODUCED
  private static void groupTaskDone(DmUnit dmUnit, GroupTask groupTask) {
    // arg1 is the unit's own clientIndex so the handler finds the same unit; the id is released
    // right after posting, on the calling thread.
    Message.obtain(Worker.getClientInstance(), MSG_PRODUCED, dmUnit.clientIndex, 0, groupTask).sendToTarget();
    dmUnit.idSet.remove(groupTask.base.downloadid);
  }

  public static void initConfig(final JSONObject jsonObject, final String downloadid, final String client, final DownloadJobCallback callback) {
    Worker.getClientInstance().post(new Runnable() {
      @Override
      public void run() {
        // Posted, so the config fetch runs later on the client worker rather than inside the
        // caller.
        ConfigModel3 model = ConfigModel3.createAndFetch(jsonObject);
        // Only the key's presence matters: any tmp_dir value turns on the tmp dir for this client.
        if (jsonObject.has("tmp_dir")) {
          GlobalOptions.setUseTmpDir(client, true);
        }
        // A model with useDefault set is reported as CfgFileDownloadFailed; a null model takes the
        // success path.
        if (null != model && model.useDefault) {
          ConfigCallbackAdapter.callbackState(callback, downloadid, ErrorState.CfgFileDownloadFailed);
        } else {
          ConfigCallbackAdapter.extendCallback(callback, downloadid, "downloadinit", client);
        }
      }
    });
  }

  public static void cleanTmp(String downloadId, String clientName, DownloadJobCallback callback) {
    // Both tmp helpers hand the work to TmpFileCheckTask, which replies through the callback.
    TmpFileCheckTask.cleanAsync(downloadId, clientName, callback);
  }

  public static void queryTmp(JSONObject jsonObject, String downloadId, String clientName, DownloadJobCallback callback) {
    TmpFileCheckTask.queryAsync(jsonObject, downloadId, clientName, callback);
  }

  public static void setOptions(String client, JSONObject jsonObject) throws JSONException {
    // Options are stored under the client name, not the unit index.
    GlobalOptions.set(client, jsonObject);
  }

  public static void getOptions(JSONObject jsonObject, DownloadJobCallback callback) throws JSONException {
    // Without a callback nothing is read; otherwise the options are written into the request json
    // and that same object is returned, which also serves downloadversion.
    if (callback != null) {
      GlobalOptions.get(jsonObject);
      callback.onFinish(jsonObject);
    }
  }

  //***Append***
  public static void appendStop(int clientIndex, DownloadJobCallback callback){
    Message.obtain(Worker.getClientInstance(), MSG_APPEND_STOP, clientIndex, 0, callback).sendToTarget();
  }

  public static void appendCancel(int clientIndex, DownloadJobCallback callback){
    Message.obtain(Worker.getClientInstance(), MSG_APPEND_CANCEL, clientIndex, 0, callback).sendToTarget();
  }

  /**
   * Returns the first running task in append mode; handlerStart keeps ingJob at no more than
   * MAX_ING_CNT tasks, so there is at most one to check.
   */
  private static GroupTask getAppendedJob(DmUnit dmUnit){
    for (GroupTask task : dmUnit.ingJob) {
      if (task.base.appendmode) {
        return task;
      }
    }
    return null;
  }

  /**
   * Append data skips the queue: the handler passes it straight to the running append task.
   */
  public static void append(int clientIndex, JSONObject jo, DownloadJobCallback callback) {
    SubStore subStore = new SubStore(jo, callback);
    Message.obtain(Worker.getClientInstance(), MSG_APPEND_DATA, clientIndex, 0, subStore).sendToTarget();
  }

  public static void appendStart(int index, JSONObject jo, DownloadJobCallback callback) throws JSONException {
    // appendmode is set in the json before it is wrapped, marking the job as an append session.
    jo.putOpt("appendmode", true);
    SubStore subStore = new SubStore(jo, callback);
    Message.obtain(Worker.getClientInstance(), MSG_APPEND_START, index, 0, subStore).sendToTarget();
  }


  public static void cancelActive(int index, DownloadJobCallback callback) {
    if (!init){
      LogUtil.e(TAG, "not init");
      return;
    }

    // preCancel marks the running tasks right away on the calling thread, before the worker
    // handles the cancel message.
    preCancel(index, null, true);

    Message.obtain(Worker.getClientInstance(), MSG_CANCEL_ACTIVE, index, 0, callback).sendToTarget();
  }

  public static void pauseTargetOrActive(int index, String downloadId, DownloadJobCallback callback) {
    if (!init){
      LogUtil.e(TAG, "not init");
      return;
    }

    // Pause sets preCanceled too, and resume below clears it, on the matching running tasks.
    preCancel(index, downloadId, true);
    Message.obtain(Worker.getClientInstance(), MSG_PAUSE_TASK, index, 0,
        new CancelTarget(downloadId, callback)).sendToTarget();
  }

  public static void resumeTargetOrPaused(int index, String downloadId, DownloadJobCallback callback) {
    if (!init){
      LogUtil.e(TAG, "not init");
      return;
    }

    preCancel(index, downloadId, false);
    Message.obtain(Worker.getClientInstance(), MSG_RESUME_TASK, index, 0,
        new CancelTarget(downloadId, callback)).sendToTarget();
  }

  public static void cancelPending(int index, DownloadJobCallback callback) {
    if (!init){
      LogUtil.e(TAG, "not init");
      return;
    }
    // No preCancel: only queued jobs are affected.
    Message.obtain(Worker.getClientInstance(), MSG_CANCEL_PENDING, index, 0, callback).sendToTarget();
  }

  public static void cancelPendingTarget(int index, String downloadId, DownloadJobCallback callback) {
    if (!init){
      LogUtil.e(TAG, "not init");
      return;
    }

    // Marks running tasks with this id even though the handler may end up removing only a queued
    // job.
    preCancel(index, downloadId, true);

    Message.obtain(Worker.getClientInstance(), MSG_CANCEL_PENDING_TARGET, index, 0,
        new CancelTarget(downloadId, callback)).sendToTarget();
  }

  // marks running tasks of the client (only the target's, when an id is given) before the worker
  // handles the message
  private static void preCancel(int index, String downloadId, boolean val) {
    // Same zero-to-default mapping as the handler, so both touch one unit.
    DmUnit dmUnit = getDmUnit(index == 0 ? ParamConst.DEFAULT_CLIENT_INDEX : index);
    for(GroupTask task : dmUnit.ingJob) {
      if(null != task && (TextUtils.isEmpty(downloadId) || TextUtils.equals(downloadId, task.base.downloadid))) {
        task.preCanceled = val;
      }
    }
  }

  public static void cancelAll(DownloadJobCallback callback) {
    // Iterates the units that exist now; each call posts MSG_CANCEL_PENDING then MSG_CANCEL_ACTIVE
    // for that key.
    for(int i=0;i<dmUnits.size();++i)
    {
      cancelAll(dmUnits.keyAt(i), callback);
    }
  }

  public static void cancelAll(int index, DownloadJobCallback callback) {
    // Pending is cleared first, so when the worker handles the cancel of the running task this
    // unit's queue is already empty.
    cancelPending(index, callback);
    cancelActive(index, callback);
  }

  /**
   * Skips running tasks that are cleaned or cancelled, so their id can be reused at once; queued
   * jobs are compared with SubStore's own identicalDownloadId.
   */
  public static boolean hasIdenticalDownloadId(final DmUnit dmUnit, final SubStore subStore) {
    for (GroupTask task : dmUnit.ingJob) {
      if (task.cleaned || task.didCancel()) {
        continue;
      }
      if (subStore.identicalDownloadId(task.base.downloadid)) {
        return true;
      }
    }

    for (SubStore store : dmUnit.queue) {
      if (store.identicalDownloadId(subStore)) {
        return true;
      }
    }

    return false;
  }

  public static String getCurrentSessionId() {
    // Looks only at the default client; returns the session of the first task not in TASK_ING, or
    // an empty string.
    DmUnit dmUnit = getDmUnit(ParamConst.DEFAULT_CLIENT_INDEX);
    if (dmUnit.ingJob ==null) {
      return "";
    }
    for (GroupTask task : dmUnit.ingJob) {
      if (TASK_ING != task.state) {
        return task.sessionId.value();
      }
    }
    return "";
  }

  private static DownloadJobCallback getCallback(int index, DownloadJobCallback defaultCallback) {
    // A non-null defaultCallback is returned without reading cbUnit; before init cbUnit is null
    // and the result is null.
    if (null != defaultCallback) {
      return defaultCallback;
    }

    DownloadJobCallback thisCallback = null;
    if (null != cbUnit) {
      synchronized (cbUnitLock) {
        thisCallback = cbUnit.get(index);
      }
    }
    return thisCallback;
  }

  /**
   * register a callback under the hash of the given key; empty keys and null callbacks are ignored
   *
   * @param downloadId key whose hash selects the callback
   * @param callback callback
   */
  public static void addCallback(String downloadId, DownloadJobCallback callback){
    if (!init){
      LogUtil.e(TAG, "not init");
      return;
    }

    // The key is hashed, so a client name or a download id may be passed; a later put with the
    // same hash replaces the earlier callback.
    if (cbUnit != null && !TextUtils.isEmpty(downloadId) && callback != null) {
      synchronized (cbUnitLock) {
        cbUnit.put(downloadId.hashCode(), callback);
      }
    }
  }

  /**
   * remove the callback registered under the hash of the given key
   *
   * @param downloadId key whose hash selects the callback
   */
  public static void removeCallback(String downloadId) {
    if (!init){
      LogUtil.e(TAG, "not init");
      return;
    }

    if (cbUnit != null && !TextUtils.isEmpty(downloadId)) {
      synchronized (cbUnitLock) {
        cbUnit.delete(downloadId.hashCode());
      }
    }
  }

  public static boolean debugOpen(){
    return debug;
  }
}
