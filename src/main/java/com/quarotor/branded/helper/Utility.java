/*
 * Helpers shared by the players: time formatting for the podcast position, checks for car mode and
 * for the isRadiopup build flag, and the foreground notification that both playback services post.
 * The notification's two buttons broadcast play and stop actions to the receiver class the caller
 * names, so each service gets its own controls.
 */
package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

import java.util.Locale;

public class Utility {

    private static final String PLAYER_CHANNEL = "player";

    /**
     * The player's milliseconds as m:ss, or as h:mm:ss from an hour on.
     */
    public static String formatTime(double milliseconds) {
        // The cast truncates, so 59999.9 ms counts as 59 s. For 3725000 ms: 3725 s, 62 minutes
        // wrapped to 2, 1 hour, giving "1:02:05".
        long seconds = (long) (milliseconds / 1000);
        // Minutes wrap at 60 because the hours carry the rest; under an hour, 125000 ms prints
        // "2:05".
        long minutes = seconds / 60 % 60;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * The build setting: the Radiopup build lists stations, the station build its stream and podcasts.
     */
    public static boolean isRadiopup() {
        return BrandedApplication.getContext().getResources().getBoolean(R.bool.radiopup);
    }

    /**
     * A playback service's foreground notification, whose play and stop actions are broadcast to the
     * given receiver.
     */
    public static Notification buildPlayerNotification(Context context, Class<? extends BroadcastReceiver> receiver,
                                                       String title, String text) {
        // Creating a channel that already exists does nothing, so this can run each time a service
        // starts.
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                PLAYER_CHANNEL, context.getString(R.string.player_channel), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, PLAYER_CHANNEL)
                .setSmallIcon(R.drawable.station_image)
                .setContentTitle(title)
                .setContentText(text)
                .addAction(playerAction(context, receiver, R.drawable.podcast_play, R.string.play,
                        "com.quarotor.mix96buffalo.BROADCAST_PLAYER_PLAY"))
                .addAction(playerAction(context, receiver, R.drawable.podcast_pause, R.string.stop,
                        "com.quarotor.mix96buffalo.BROADCAST_PLAYER_STOP"))
                .build();
    }

    private static Notification.Action playerAction(Context context, Class<? extends BroadcastReceiver> receiver,
                                                    int icon, int label, String action) {
        Intent intent = new Intent(context, receiver).setAction(action);
        // The label resource id serves as the request code; FLAG_IMMUTABLE stops whoever fires the
        // intent from filling in or changing its contents.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, label, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(context, icon), context.getString(label),
                pendingIntent).build();
    }
}
