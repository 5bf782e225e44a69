/*
 * Records microphone audio to a file with Android's MediaRecorder, as AAC in an ADTS stream or as
 * AMR, and reports the outcome through NgVoiceCallback.onRecordFinish with a status code: 0 on
 * success, 1, 2 and 12 for setup or recorder failures, 5 for a too-short clip and 8 for a cancel.
 * startRecord checks the directory, type and file suffix, configures and starts the recorder, and
 * can start a background thread that samples amplitude and reports volume through
 * onRecordVolumeData. stopRecord ends that sampling, stops and releases the recorder and turns
 * Bluetooth SCO off. The sampling thread shares mRecorder with the caller, and it shares the
 * sample list with stopRecord under mRecordVolumeLock.
 */
package com.netease.unisdk.ngvoice2.recorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.netease.unisdk.ngvoice2.NgVoiceCallback;
import com.netease.unisdk.ngvoice2.NgVoiceSettings;
import com.netease.unisdk.ngvoice2.log.L;
import com.netease.unisdk.ngvoice2.task.TaskExecutor;
import com.netease.unisdk.ngvoice2.utils.BluetoothUtil;
import com.netease.unisdk.ngvoice2.utils.FileUtil;
import com.netease.unisdk.ngvoice2.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 类说明： 录音器
 */
public class VoiceRecorder {

    private static final String TAG = "recorder";

    /**
     * Kept after stopRecord so getVoiceFilePath still works. Only cancelRecord clears it and
     * deletes the file.
     */
    private File mVoiceFile;
    /**
     * Non-null only between a successful construction in startRecord and stopRecord. The sampling
     * thread reads it without taking any lock.
     */
    MediaRecorder mRecorder;
    private Context mContext;

    NgVoiceCallback mCallback;
    /**
     * Set true at the start of startRecord, before any check passes. Every failure path and
     * stopRecord set it back to false.
     */
    private boolean mRecording;
    /**
     * Stays 0 until MediaRecorder.start succeeds. The max-duration handler measures the clip
     * length from this value.
     */
    private long mStartRecordTime;
    private Thread mRecordVolumeThread;
    /**
     * Guards mRecordVolumeArray and the sampling thread's wait and notify.
     */
    final Object mRecordVolumeLock = new Object();
    /**
     * Loop flag of the sampling thread. It is written from the recorder thread, the sampling
     * thread and stopRecord, hence volatile.
     */
    volatile boolean mRecordVolume = false;
    volatile int mVolumeSeq = 0;
    /**
     * Amplitude readings of the current report window, with non-positive readings stored as 0.
     */
    ArrayList<Double> mRecordVolumeArray = new ArrayList<Double>();
    /**
     * Milliseconds the sampling thread waits between readings. startRecord sets it from a value
     * given in seconds.
     */
    int mVolumeInterval = 1000;

    public VoiceRecorder(Context context, NgVoiceCallback callback) {
        mRecordVolumeThread = null;
        mContext = context;
        mCallback = callback;
    }

    /**
     * Starts periodic volume reporting. Each pass reads the peak amplitude, appends it to the
     * window, waits mVolumeInterval ms, and then reports either the first reading alone or the
     * average of the window.
     */
    private void buildRecordVolumeThread() {

        // Set before the liveness check so that a thread reused from an earlier recording sees
        // true when it wakes and keeps looping.
        mRecordVolume = true;

        // A live thread is only woken from its wait. A thread that has already left its loop is
        // replaced by a new one.
        if (mRecordVolumeThread != null && mRecordVolumeThread.isAlive()) {
            synchronized (mRecordVolumeLock) {
                mRecordVolumeLock.notify();
            }
        } else {
            mRecordVolumeThread = new Thread(new Runnable() {
                public void run() {

                    while (mRecordVolume) {

                        double ratio = 0d;

                        if (mRecorder != null) {
                            try {
                                // getMaxAmplitude returns the peak since its previous call, so
                                // getVoiceAmplitude and this thread split the readings between
                                // them. An IllegalStateException, for example after release, ends
                                // the loop.
                                ratio = mRecorder.getMaxAmplitude();
                            } catch (IllegalStateException e) {
                                mRecordVolume = false;
                            }
                        }

                        synchronized (mRecordVolumeLock) {
                            if (ratio > 0d) {
                                mRecordVolumeArray.add(ratio);
                            } else {
                                mRecordVolumeArray.add(0d);
                            }
                        }

                        try {
                            synchronized (mRecordVolumeLock) {
                                // With an interval of 0, wait(0) blocks until a notify arrives, so
                                // readings only advance when buildRecordVolumeThread wakes the
                                // thread.
                                mRecordVolumeLock.wait(mVolumeInterval);
                            }
                        } catch (InterruptedException e) {
                            mRecordVolume = false;
                        }

                        synchronized (mRecordVolumeLock) {
                            // After a stop or an interrupt the loop exits without reporting here.
                            // cancelRecordVolume sends the final value.
                            if (!mRecordVolume) {
                                continue;
                            }
                            // Only true on the first pass. The reading is reported on a log scale,
                            // for example 1000 gives log10(1000)*10 = 30, and only if it was
                            // positive. The sequence number is sent before it is incremented.
                            if (mRecordVolumeArray.size() == 1) {
                                if (mCallback != null) {
                                    int volume = ratio <= 0 ? 0 : (int) (Math
                                            .log10(ratio) * 10);
                                    if (mRecordVolumeArray.get(0) > 0) {
                                        mCallback.onRecordVolumeData(String.valueOf(volume),
                                                mVolumeSeq++);
                                    }
                                }
                            } else {
                                // From the second pass on, the window holds the carried reading
                                // plus the new one. The raw amplitudes of the positive entries are
                                // averaged, so 2000 and 4000 give 3000.
                                double total = 0L;
                                int index = 0;

                                for (int i = 0; i < mRecordVolumeArray.size(); i++) {
                                    if (mRecordVolumeArray.get(i) > 0L) {
                                        total += mRecordVolumeArray.get(i);
                                        index++;
                                    }
                                }

                                int volume = (int) (index > 0 ? total / index : 0);
                                if (mCallback != null) {
                                    mVolumeSeq++;
                                    mCallback.onRecordVolumeData(String.valueOf(volume), mVolumeSeq);
                                }

                                // The newest reading is carried into the next window, so each
                                // later report averages two consecutive readings.
                                mRecordVolumeArray.clear();
                                mRecordVolumeArray.add(ratio);
                            }
                        }
                    }
                }
            });
            mRecordVolumeThread.start();
        }
    }

    /**
     * Stops sampling and sends one last report averaged over the remaining window. Then it clears
     * the window and resets the sequence to 0. It does not notify the waiting thread, which exits
     * once its wait ends and it sees the flag false.
     */
    private void cancelRecordVolume() {
        if (!mRecordVolume) {
            return;
        }

        mRecordVolume = false;

        synchronized (mRecordVolumeLock) {
            int index = 0;
            if (mRecordVolumeArray.size() > 0) {
                // the running sum is truncated to an int after every addition
                int total = 0;
                for (int i = 0; i < mRecordVolumeArray.size(); i++) {
                    if (mRecordVolumeArray.get(i) > 0) {
                        total = (int) (total + mRecordVolumeArray.get(i));
                        index++;
                    }
                }

                // Because the total is truncated after each addition, readings 1500.7 and 2000.4
                // add up to 3500, and the average is 3500/2 = 1750.
                int volume = (int) (index > 0 ? total / (double) index : 0);

                if (mCallback != null) {
                    mVolumeSeq++;
                    mCallback.onRecordVolumeData(String.valueOf(volume), mVolumeSeq);
                }

            } else {
                // An empty window sends no report but still resets the sequence.
                mVolumeSeq = 0;
                return;
            }

            mRecordVolumeArray.clear();
            mVolumeSeq = 0;
        }
    }

    /**
     * Runs under the instance lock, like stopRecord. A recordType of 1 means AAC, 0 means AMR, and
     * values above 1 are rejected. volumeMode 1 turns on the sampling thread, and
     * volumeIntervalSec gives its period.
     */
    public synchronized void startRecord(String fileName, int volumeMode, int volumeIntervalSec,
                                         int recordType, int audioEncoderType, final int bitRate, final int samplingRate, final boolean forceNoBluetoothSco) {

        L.d(TAG, "start record in thread : " + Thread.currentThread().getId());

        mStartRecordTime = 0;
        mRecording = true;
        // Passes 5 MiB (5,242,880 bytes) to StorageUtil. A null result is reported as
        // no_enough_space, but only when NgVoiceSettings.local_path is empty, because a non-empty
        // local_path replaces the result.
        File voiceDir = StorageUtil.getFileDir(mContext, 1024 * 1024 * 5);


        if(!TextUtils.isEmpty(NgVoiceSettings.local_path)){
            voiceDir = new File(NgVoiceSettings.local_path);
        }

        // can not find a path
        if (voiceDir == null) {
            L.e(TAG, "can't find a path to save voice file");
            TaskExecutor.runTaskOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mCallback.onRecordFinish(false, null, 0,
                            2, "no_enough_space");
                }
            });
            mRecording = false;
            return;
        }

        // Negative values are not rejected here. They pass the suffix check and are configured as
        // AMR.
        if (recordType > 1) {
            TaskExecutor.runTaskOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mCallback.onRecordFinish(false, null, 0,
                            1, "exception");
                }
            });
            mRecording = false;
            return;
        }


        // create a file
        if (TextUtils.isEmpty(fileName)) {
            // A name is generated only for a null or empty fileName, for example 1700000000000.amr
            // when recordType is 0.
            fileName = System.currentTimeMillis() + "."
                    + (recordType == 1 ? "aac" : "amr");
        }

        // verify the suffix of file
        try {
            int pos = fileName.lastIndexOf(".");
            // Rejects names with no dot and names whose only dot comes first, such as ".amr".
            if (pos <= 0) {
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onRecordFinish(false, null, 0,
                                1, "exception");
                    }
                });
                mRecording = false;
                return;
            }
            String fileSuffix = fileName.substring(pos + 1);
            // The comparison is case-sensitive, so "clip.AMR" with recordType 0 is rejected.
            if ((recordType == 1 && !"aac".equals(fileSuffix)) ||
                    (recordType == 0 && !"amr".equals(fileSuffix))) {
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onRecordFinish(false, null, 0,
                                1, "exception");
                    }
                });
                mRecording = false;
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Until this succeeds, the failure paths leave no recorder to release.
        mVoiceFile = FileUtil.createFile(voiceDir, fileName);
        if (mVoiceFile == null) {
            L.e(TAG, "can't create voice file");
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onRecordFinish(false, null, 0,
                            2, "create_file_error");
                }
            });
            mRecording = false;
            return;
        }
        L.d(TAG, "voice file save path = %s", mVoiceFile.getAbsolutePath());

        L.d(TAG, "new MediaRecorder");
        mRecorder = new MediaRecorder();

        try {
            // MediaRecorder needs this order: the source, then the format, then the encoder, then
            // the output file, all before prepare.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            if (recordType == 1) {
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setAudioEncodingBitRate(bitRate);
                mRecorder.setAudioSamplingRate(samplingRate);
            } else {
                // For AMR, audioEncoderType 1 selects wideband. Any other value selects narrowband
                // in a raw AMR file. bitRate and samplingRate are applied only to AAC.
                if (audioEncoderType == 1) {
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                } else {
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }
            }
            L.e(TAG, "setMaxDuration:"+NgVoiceSettings.maxDuration);
            // The value is in milliseconds. When it is reached, the info listener below ends the
            // recording.
            mRecorder.setMaxDuration(NgVoiceSettings.maxDuration);
            mRecorder.setOutputFile(mVoiceFile.getAbsolutePath());
            mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    L.e(TAG, "record onError what = %d,extra = %d", what, extra);

                    // Releases the recorder and turns SCO off before the error is posted to the UI
                    // thread.
                    stopRecord();
                    TaskExecutor.runTaskOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mCallback.onRecordFinish(false, null, 0,
                                    12, "exception");
                        }
                    });
                }
            });

            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    L.d(TAG, "record onInfo what = %d,extra = %d", what, extra);
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecord();
                        if (mVoiceFile != null) {
                            // A recording that started at t and hit a 60000 ms limit gives 60.0
                            // seconds. That is compared, times 1000, against minDuration in
                            // milliseconds.
                            float duration = (System.currentTimeMillis() - mStartRecordTime) * 1.0f / 1000;
                            Log.d(TAG, "record duration:" + duration);
                            if (duration * 1000 < NgVoiceSettings.minDuration) {
                                File file = new File(mVoiceFile.getAbsolutePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                // Unlike the other failure paths, this result is delivered
                                // directly on the listener's thread rather than posted through
                                // TaskExecutor. A clip shorter than minDuration is deleted and
                                // reported with code 5.
                                mCallback.onRecordFinish(false, null, 0,
                                        5, "");
                            } else {
                                mCallback.onRecordFinish(true, mVoiceFile.getAbsolutePath(),
                                        duration, 0, null);
                            }
                        }
                    }
                }
            });

            // start open bluetooth
            if (!forceNoBluetoothSco) {
                // SCO is requested only when a headset is connected and SCO is not already on.
                // stopRecord turns it off unconditionally.
                if (BluetoothUtil.getInstance().isBluetoothConnected() && !BluetoothUtil.getInstance().isBluetoothSco()) {
                    BluetoothUtil.getInstance().SetBluetoothSCOEnable(true);
                }
            }

            mRecorder.prepare();
        } catch (final Exception e) {
            L.e(TAG, "prepare >> " + e.getMessage());

            // stopRecord releases the half-configured recorder and undoes any SCO change before
            // the failure is reported.
            stopRecord();
            TaskExecutor.runTaskOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mCallback.onRecordFinish(false, null, 0,
                            12, e.getMessage());
                }
            });

            return;
        }

        try {
            mRecorder.start();

            try {
                // For example, 2 seconds becomes 2000 ms. The value must be set before the thread
                // is built, because the thread reads it on every pass.
                mVolumeInterval = volumeIntervalSec * 1000;
                if (1 == volumeMode)
                    buildRecordVolumeThread();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (final Exception e) {
            L.e(TAG, "Recorder.start Exception : " + e.getMessage());

            stopRecord();
            TaskExecutor.runTaskOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mCallback.onRecordFinish(false, null, 0,
                            12, e.getMessage());
                }
            });
            return;
        }

        // Only a successful start reaches this point, so the timestamp is set only for recordings
        // that are actually running.
        mStartRecordTime = System.currentTimeMillis();
        L.d(TAG, "startRecord already!!");
    }

    /**
     * Safe to call repeatedly, since it returns early once mRecorder is null. It is also called
     * from the error and info listeners and from the failure paths of startRecord.
     */
    public synchronized void stopRecord() {

        mRecording = false;

        if (mRecorder == null) {
            return;
        }

        try {
            // The final volume report is sent while the recorder still exists. An exception from
            // stop, such as one thrown when stop follows start too quickly, is only logged.
            cancelRecordVolume();
            mRecorder.stop();
        } catch (Exception e) {
            L.e(TAG, "Recorder.stop Exception : " + e.getMessage());
        }

        BluetoothUtil.getInstance().SetBluetoothSCOEnable(false);

        // This step has its own try block so that release is attempted even when stop failed.
        // mRecorder is cleared only after release returns.
        try {
            mRecorder.release();
            mRecorder = null;
        } catch (Exception e) {
            L.e(TAG, "Recorder.release Exception : " + e.getMessage());
        }

    }

    /**
     * 取消录音
     */
    public void cancelRecord() {
        // Deletes the partial file, so getVoiceFilePath returns null afterwards. Code 8 is
        // delivered synchronously on the caller's thread.
        stopRecord();
        if (mVoiceFile != null) {
            mVoiceFile.delete();
            mVoiceFile = null;
        }
        if (mCallback != null)
            mCallback.onRecordFinish(false, null, 0,
                    8, "8");
    }

    public synchronized boolean isRecording() {
        return mRecording;
    }

    /**
     * @return 获取录音的音量大小
     */
    public synchronized float getVoiceAmplitude() {
        // Converts the peak amplitude to a 0-based fraction. For example, 3000/300 = 10 gives 20
        // dB and a result of 20/70 ≈ 0.29. Peaks of 300 or less give 0. Each call resets the
        // recorder's peak, which the sampling thread also reads.
        if (mRecorder != null) {
            float ratio = (float) mRecorder.getMaxAmplitude() * 1.0f / 300;
            double db = 0;// 分贝
            if (ratio > 1)
                db = 20 * Math.log10(ratio);

            return (float) db / 70;
        }
        return 0;
    }

    public String getVoiceFilePath() {
        // Returns null before the first recording and after cancelRecord.
        return mVoiceFile != null ? mVoiceFile.getAbsolutePath() : null;
    }

    /**
     * Returns 0 when no start has succeeded since the last startRecord call.
     */
    public long getStartRecordTime() {
        return mStartRecordTime;
    }
}
