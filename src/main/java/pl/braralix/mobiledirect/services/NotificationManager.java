/*
 * Posts a notification that reopens MainActivity with the given extras when tapped. The id comes
 * from the caller or from a static counter, and the same id serves as the notification id and the
 * PendingIntent request code, so reusing an id replaces both. On Android 8.0 and later, the
 * channel is created before each post.
 */
package pl.braralix.mobiledirect.services;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Map;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.ui.MainActivity;

public class NotificationManager {
    /**
     * Starts at 0 and grows only through getNextId. It lives in memory, so it restarts from 0 when
     * the process is recreated.
     */
    private static int _lastMaxId;

    /**
     * A null id takes the next counter value, which is 1 on the first call. A given id is returned
     * unchanged and does not move the counter.
     */
    private static int getNextId(Integer id){
        if(id == null)
            id = ++_lastMaxId;

        return id;
    }

    public static void sendNotification(@NonNull Context context,
                                        @NonNull String title,
                                        @NonNull String mesage,
                                        @Nullable Map<String, String> extras,
                                        @Nullable Integer id) {
        Intent intent = new Intent(context, MainActivity.class);
        // With SINGLE_TOP, a MainActivity already at the top of the stack receives the intent
        // through onNewIntent instead of a new instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }

        // Each notification id is the request code of its own pending intent, which carries the
        // extras of the latest notification under that id.
        int notificationId = getNextId(id);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = context.getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // setAutoCancel removes the notification when it is tapped, and BigTextStyle shows the
        // full message when the notification is expanded.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle(title)
                        .setContentText(mesage)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(mesage));

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not change its importance, so
                // repeating this call on each post keeps the existing channel settings.
                String channelName = "Mobile Direct Notification";
                // Create the channel for the notification
                int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel =
                        new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Posted only when the system notification service is available.
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
