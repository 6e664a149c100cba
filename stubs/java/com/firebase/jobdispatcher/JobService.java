// Stand-in for firebase-jobdispatcher's JobService: a plain Service whose subclass implements
// onStartJob/onStopJob. Nothing schedules jobs here; a caller may invoke the methods directly.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    /** Return true when work continues in the background (then call jobFinished). */
    public abstract boolean onStartJob(JobParameters job);

    /** Return true to have the job retried. */
    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
