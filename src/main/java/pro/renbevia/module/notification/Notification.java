/*
 * Posts a notification built from a News object: title and details become its text, a color of -1
 * falls back to the app's primary color, and a tap opens MainActivity and dismisses the
 * notification. Sound, vibration and lights are OR-ed into the defaults from three flags. On API
 * 26 and later the NEWS_CHANEL channel is created before posting, and each post gets a random id.
 */
package pro.renbevia.module.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Random;

import pro.renbevia.MainActivity;
import pro.renbevia.R;
import pro.renbevia.module.notification.model.News;

public class Notification {
    private Context context;
    /**
     * All three start true and nothing in this class changes them, so each notification asks for
     * default sound, vibration and lights.
     */
    private boolean isAlarm = true, isVibrate = true, isLed = true;
    private static final int NOTIFY_COINS_ID = 101, NOTIFY_ERROR_ID = 102;
    /**
     * NEWS_CHANEL is both the builder's channel id and the id of the channel created below; on API
     * 26 and later they must match or the notification is not shown.
     */
    private static final String NEWS_CHANEL = "NEWS_CHANEL", ERROR_CHANEL = "ERROR_CHANEL";

    public Notification(Context context) {
        this.context = context;
    }

    public void newsNotification(News news) {
        Resources res = context.getResources();

        String title = news.getTitle();
        String details = news.getDetails();
        String icon = news.getIcon();
        String url = news.getUrl();
        int color = news.getColor();

        // -1 is the marker for the default color, so opaque white, whose ARGB int is also -1,
        // cannot be chosen through News.
        if(color == -1) {
            color = res.getColor(R.color.colorPrimary);
        }

        // Откроется при нажатии на уведомление
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent,
        // updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Звук
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Звук, вибрация и индикатор по умолчанию
        int defaults = 0;
        // With all three flags true the result is DEFAULT_SOUND | DEFAULT_VIBRATE |
        // DEFAULT_LIGHTS, that is 1 | 2 | 4 = 7.
        if(isAlarm) {
            defaults = defaults | NotificationCompat.DEFAULT_SOUND;
        }

        if(isVibrate) {
            if(defaults == -1) defaults = NotificationCompat.DEFAULT_VIBRATE;
            else defaults = defaults | NotificationCompat.DEFAULT_VIBRATE;
        }

        if(isLed) {
            if(defaults == -1) defaults = NotificationCompat.DEFAULT_LIGHTS;
            else defaults = defaults | NotificationCompat.DEFAULT_LIGHTS;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NEWS_CHANEL)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher_foreground) // иконка уведомления
                .setColor(color)
                .setContentTitle(title) // заголовок уведомления
                .setContentText(details) // текст уведомления
                .setDefaults(defaults)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true); // клик по уведомлению удалит его

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // для API 26+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps the user's settings for it, so
            // repeating this on every call does not reset them.
            NotificationChannel notificationChannel =
                    new NotificationChannel(NEWS_CHANEL, res.getString(R.string.news_chanel),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A random id makes a new item show beside earlier ones rather than replace them.
        notificationManager.notify(new Random().nextInt(), builder.build()); // id и само уведомление
    }
}
