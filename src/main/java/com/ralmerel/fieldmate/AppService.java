/*
 * Runs a foreground service that reports itself to the rest of the app. onCreate promotes the
 * service to the foreground using the notification that createNotification builds. Every
 * onStartCommand posts a ServiceHolder carrying this instance on the default EventBus, where a
 * subscriber picks it up. The service cannot be bound.
 */
package com.ralmerel.fieldmate;

import app.map.ServiceHolder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;

import androidx.core.app.NotificationCompat;

public class AppService extends Service {
    /**
     * Registers the channel first, then returns a notification whose tap reopens MainActivity with
     * the extra "notification" set to "service".
     */
    public static Notification createNotification(AppService context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("notification", "service");
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task instead
        // of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Newer Android releases require a mutability flag on PendingIntents; UPDATE_CURRENT
        // refreshes the extras of an existing matching PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, flags);

        String name = context.getResources().getString(R.string.app_name);
        // The channel id must match the one passed to NotificationCompat.Builder below. Creating a
        // channel that already exists does not reset settings the user has changed.
        NotificationChannel channel = new NotificationChannel(
                "field_mate_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // If the system service is missing, the channel is not created, but the builder below
        // still uses its id.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "field_mate_channel");
        nb.setContentTitle(context.getResources().getString(R.string.app_name));
        nb.setContentText(context.getResources().getString(R.string.running_text));
        nb.setSmallIcon(R.drawable.ic_notifications_black_24dp);
        nb.setPriority(Notification.PRIORITY_MIN);
        nb.setContentIntent(pendingIntent);
        return nb.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EventBus eventBus = EventBus.getDefault();
        ServiceHolder holder = new ServiceHolder();
        holder.service = AppService.this;
        eventBus.post(holder);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and posts a fresh holder.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("Initialize", "Starting service");
        // From Q onward the foreground start names the location service type; earlier releases use
        // the two-argument overload. The notification id 1 must be nonzero for startForeground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startForeground(1, createNotification(AppService.this));
        } else {
            startForeground(1, Objects.requireNonNull(createNotification(AppService.this)),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
    }

    @Override
    public void onDestroy() {
        Log.i("Shutdown", "Service stopped");
        super.onDestroy();
    }
}
