/*
 * Job service that hands each started job to DelaySwitchJobs.executeSwitchIcon and passes itself
 * as the callback. Returning true from onStartJob keeps the job open until onJobDone calls
 * jobFinished without asking for a reschedule.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DelaySwitchJobService extends JobService implements DelaySwitchJobs.JobCallback {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        DelaySwitchJobs.executeSwitchIcon(DelaySwitchJobService.this, jobParameters, DelaySwitchJobService.this);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the scheduler not to reschedule a job it has stopped.
        return false;
    }

    @Override
    public void onJobDone(JobParameters jobParameters) {
        try {
            jobFinished(jobParameters, false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
