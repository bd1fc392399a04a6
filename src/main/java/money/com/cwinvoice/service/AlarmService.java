/*
 * Each start builds one notification from the intent's extras. On O and later it is posted as the
 * foreground notification and then detached; before O it is posted directly. The service then
 * stops for that start id.
 */
package money.com.cwinvoice.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Posts the reminder a web page scheduled through InvoiceWebViewClient, with the extras title and
 * body, when its alarm goes off. From Android O the alarm starts it as a foreground service, so the
 * reminder is posted as its foreground notification and left showing when the service stops.
 */
public class AlarmService extends Service {

    public static final String CHANNEL_ID = "alarm";
    /**
     * Every reminder uses this id, so a new one replaces a reminder still showing.
     */
    public static final int NOTIFICATION_ID = 123;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setAutoCancel(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every start is allowed; for an existing id only its name can
            // change.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "提醒", NotificationManager.IMPORTANCE_DEFAULT));
            // Detached, the notification stays after the service stops.
            startForeground(NOTIFICATION_ID, notification);
            // This sits inside the O check, which also covers the API level STOP_FOREGROUND_DETACH
            // needs.
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            manager.notify(NOTIFICATION_ID, notification);
        }
        // stopSelf(startId) stops the service only when no newer start has arrived, so overlapping
        // alarms each post their reminder.
        stopSelf(startId);
        // A killed service is not restarted, and the reminder it was posting is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
