/*
 * Runs update jobs: job id 1284 calls AppUpdater.installReadyInBackground, and every other id
 * calls AppUpdater.check. Each running job's CheckControl is stored by job id so onStopJob can
 * cancel it.
 */
package com.oblavo.liveui;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ConcurrentHashMap;

public final class UpdateJobService extends JobService {
    private final ConcurrentHashMap<Integer, AppUpdater.CheckControl> controls = new ConcurrentHashMap<>();

    @Override public boolean onStartJob(JobParameters params) {
        AppUpdater.CheckControl control = new AppUpdater.CheckControl();
        controls.put(params.getJobId(), control);
        if (params.getJobId() == AppUpdater.INSTALL_JOB) {
            // The callback removes the entry only if it still maps to this control, and calls
            // jobFinished only while control.stopped is false.
            AppUpdater.installReadyInBackground(this, control, retry -> {
                controls.remove(params.getJobId(), control);
                if (!control.stopped) jobFinished(params, retry);
            });
            return true;
        }
        AppUpdater.check(this, false, false, () -> {
            controls.remove(params.getJobId(), control);
            if (!control.stopped) jobFinished(params, false);
        }, control);
        // Returning true tells the scheduler the work continues asynchronously until jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        AppUpdater.CheckControl control = controls.remove(params.getJobId());
        if (control != null) control.cancel();
        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }
}
