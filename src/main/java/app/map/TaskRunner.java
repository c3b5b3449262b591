/*
 * Small Runnable dispatcher in which the mode chosen at construction decides how target and
 * payload are cast and which single call run makes. A target or payload that does not match the
 * mode fails with a ClassCastException only when run executes. Modes 0 to 3 cover a location
 * sample, finishing a job, a cache removal and semaphore-guarded work; any other mode delivers a
 * typeface to a font callback.
 */
package app.map;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Typeface;
import android.location.Location;

import androidx.core.content.res.ResourcesCompat;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.Semaphore;

public final class TaskRunner implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;

    public TaskRunner(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0: {
                HeadingTracker tracker = (HeadingTracker) target;
                Location location = (Location) payload;
                LocationSample sample = new LocationSample(100, location);
                tracker.eventSink.addSample(sample);
                break;
            }
            case 1: {
                JobService jobSvc = (JobService) target;
                JobParameters params = (JobParameters) payload;
                // Passing false tells the JobScheduler that this job does not need to be
                // rescheduled.
                jobSvc.jobFinished(params, false);
                break;
            }
            case 2: {
                RemovalListener listener = (RemovalListener) target;
                RemovalNotification notification = (RemovalNotification) payload;
                listener.onRemoval(notification);
                break;
            }
            case 3: {
                Semaphore lock = (Semaphore) target;
                Runnable work = (Runnable) payload;
                // The finally block returns the permit even when work throws, so threads waiting
                // on the semaphore are not blocked forever; the exception still propagates out of
                // run.
                try {
                    work.run();
                } finally {
                    lock.release();
                }
                break;
            }
            default: {
                ResourcesCompat.FontCallback callback = (ResourcesCompat.FontCallback) target;
                Typeface typeface = (Typeface) payload;
                callback.onFontRetrieved(typeface);
                break;
            }
        }
    }
}
