/*
 * Builds a notification for a service. It first registers a notification channel with a fixed id,
 * the given name and default importance, then builds the notification on that channel, using the
 * text as its title and the app icon.
 */
package app.dialogs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.amazon.logan.R;

@RequiresApi
public final class NotificationHelper {
    @NonNull
    public static Notification createServiceNotification(
            @NonNull final String channelName,
            @NonNull final String contentText,
            @NonNull final Context context,
            @Nullable final PendingIntent contentIntent) {
        final String channelId = "com.amazon.logan";

        final NotificationChannel notificationChannel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must be registered before a notification on it is posted. Registering an
        // existing id only updates its name, so calling this method repeatedly is harmless.
        notificationManager.createNotificationChannel(notificationChannel);

        // The given text becomes the title; no body text is set.
        final Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentTitle(contentText)
                .setSmallIcon(R.drawable.icon);
        // Without an intent, the notification has no tap action.
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        return builder.build();
    }
}
