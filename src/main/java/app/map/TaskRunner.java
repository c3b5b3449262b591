package app.map;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.font.TypefaceCallback;
import app.util.AsyncHandlers;
import app.util.DelayedStarter;
import app.util.Lock;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalListeners;
import com.google.common.cache.RemovalNotification;

import java.util.Random;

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
                tracker.eventSink.post(sample);
                break;
            }
            case 1: {
                JobInfoSchedulerService jobSvc = (JobInfoSchedulerService) target;
                JobParameters params = (JobParameters) payload;
                JobInfoSchedulerService.a(jobSvc, params);
                break;
            }
            case 2: {
                RemovalListener listener = (RemovalListener) target;
                RemovalNotification notification = (RemovalNotification) payload;
                RemovalListeners.a(listener, notification);
                break;
            }
            case 3: {
                Lock lock = (Lock) target;
                Runnable work = (Runnable) payload;
                try {
                    work.run();
                } finally {
                    lock.release();
                }
                break;
            }
            case 4: {
                Context ctx = (Context) payload;
                Handler handler = Build.VERSION.SDK_INT >= 28
                        ? AsyncHandlers.createAsync(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());

                int randomOffset = new Random().nextInt(Math.max(1000, 1));
                int totalDelay = 5000 + randomOffset;

                handler.postDelayed(new DelayedStarter(ctx, 1), totalDelay);
                break;
            }
            default: {
                TypefaceCallback callback = (TypefaceCallback) target;
                Typeface typeface = (Typeface) payload;
                callback.onFontRetrieved(typeface);
                break;
            }
        }
    }
}
