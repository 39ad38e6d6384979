package com.allatix.android.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service kept alive only while the image picker is on screen; it is started in
 * displayImagePicker and stopped in onPickerActivityResult.
 */
public class DisplayImageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;  // ignore binding since we are only interested
        // on startForeground
        // and just want to show the Notification
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("DisplayImageService","service started");
        Notification note = new Notification();
        // From Android 8 on, a foreground notification needs a channel and an icon; older versions
        // take an empty one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("DisplayImageService", "Image picker", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            note = new Notification.Builder(this, channel.getId()).setSmallIcon(android.R.drawable.ic_menu_gallery).build();
        }
        // Uses id 1.
        startForeground(1, note); // start ourself as a foreground service
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true); // stop being a foreground service
        Log.d("DisplayImageService","service destroyed");
        super.onDestroy();
    }
}
