/*
 * Shows a system notification for every incoming push, whether it carries visible content or only
 * data. The token is saved where `PushBridge` reads it. Each notification opens `CloudActivity`
 * with the push's "route" data value as an extra.
 */
package at.belvelin.connect.test;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives both visible and data-only pushes and owns token storage. */
public class SiamoraMessagingService extends FirebaseMessagingService {
    public static void prepare(Context context) {
        // Runs before every notification is posted, so the channel always exists. Re-creating a
        // channel with the same id is not an error on Android.
        context.getSystemService(NotificationManager.class)
            .createNotificationChannel(new NotificationChannel(
                "siamora_push",
                "SIAMORA – Likes und Nachrichten",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    public void onNewToken(String token) {
        // Saved under the same file and key that `PushBridge.token()` reads. `apply()` writes
        // asynchronously.
        getSharedPreferences("push", MODE_PRIVATE)
            .edit().putString("token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        prepare(this);
        // On API 33 and above, a push that arrives without notification permission is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        String route = message.getData().get("route");
        Intent action = new Intent(this, CloudActivity.class)
            .putExtra("route", route)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same route yields the same request code and notification id. With
        // FLAG_UPDATE_CURRENT, a later push for that route replaces the earlier notification and
        // its intent. A null route always uses 0.
        int requestCode = route == null ? 0 : route.hashCode();
        PendingIntent pending = PendingIntent.getActivity(
            this, requestCode, action,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Data-only pushes have no notification part, so fixed fallback title and text are used.
        RemoteMessage.Notification content = message.getNotification();
        Notification notification = new Notification.Builder(this, "siamora_push")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(content == null ? "SIAMORA" : content.getTitle())
            .setContentText(content == null ? "Neue Aktivität in SIAMORA" : content.getBody())
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();
        getSystemService(NotificationManager.class).notify(requestCode, notification);
    }
}
