/*
 * Runs a scheduled job by starting a HeadlessTask with the job's taskKey and bundle extras. The
 * job is reported finished when that task's JavaScript finishes, or when the system stops the job.
 */
package com.daltario;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class HeadlessJobService extends JobService {
    private static final String LOG_TAG = "HeadlessJobService";

    private HeadlessTask mHeadlessTask;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(LOG_TAG, "HeadlessJobService onStartJob");

        final CompletionHandler completionHandler = new CompletionHandler() {
            public void finish () {
                Log.d(LOG_TAG, "- jobFinished");
                jobFinished(params, false);
            }
        };

        mHeadlessTask = new HeadlessTask(params.getExtras().getString("taskKey"), params.getExtras().getPersistableBundle("bundle"), getApplicationContext(), completionHandler);

        // Returning true keeps the job open after this method returns; jobFinished is called later
        // through the completion handler.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(LOG_TAG, "JobService onStopJob");

        if ( mHeadlessTask != null ) {
            // This only detaches the task listener and does not call the completion handler, so
            // jobFinished is called directly below.
            mHeadlessTask.finish();
        }

        jobFinished(params, false);

        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }

    public interface CompletionHandler {
        void finish();
    }
}
