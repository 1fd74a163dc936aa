/*
 * Starts WorkRunnable (mode 2) with the job parameters on a daemon thread. Returning true from
 * onStartJob keeps the job running until it is finished, and true from onStopJob asks the
 * scheduler to retry.
 */
package com.gallalio.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

public class GuardJobService extends JobService {
    @Override public final boolean onStartJob(final JobParameters params) {
        final Context ctx = getApplicationContext();
        Thread t = new Thread(new WorkRunnable(this, ctx, params, 2), "aixiao-job");
        t.setDaemon(true);
        t.start();
        return true;
    }
    @Override public final boolean onStopJob(JobParameters params) { return true; }
}
