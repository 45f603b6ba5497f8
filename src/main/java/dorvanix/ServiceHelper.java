/*
 * Puts a service in the foreground with one minimal notification titled with the widget name, and
 * takes it out again.
 */
package dorvanix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import com.dalrirel.a24clock.R;

/**
 * Foreground start and stop of the app's services.
 */
public class ServiceHelper {

    public static final String CHANNEL_ID = "clock";
    public static final int NOTIFICATION_ID = 24;

    public static void start(Service service) {
        Notification.Builder builder;
        // From Android O a notification needs a channel, and creating a channel whose id already
        // exists does no harm, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = service.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.widget_name), NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_menu_settings)
                .setContentTitle(service.getString(R.string.widget_name))
                .build();
        // Every service uses id 24, so they all show through the same notification slot.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    public static void stop(Service service) {
        // Passing true also removes the notification.
        service.stopForeground(true);
    }
}
