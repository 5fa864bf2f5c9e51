/*
 * Foreground service for the live stream on the shared ExoPlayer. A play intent picks the URL,
 * claims the player, and loads, prepares and starts it from scratch. A stop intent halts the
 * player only while the live stream owns it, so a podcast that is playing is left alone.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the live stream through the application's player, in the foreground. The stream is the
 * stream_url setting, or in the Radiopup build the stream of the station chosen last.
 */
public class StreamService extends Service {

    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, Utility.buildPlayerNotification(this, NotificationPlayerBroadcastReceiver.class,
                getString(R.string.app_name), getString(R.string.listen_live)));

        BrandedApplication application = BrandedApplication.getContext();
        ExoPlayer player = application.getmPlayer();
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY".equals(action)) {
            // When isRadiopup is true, the URL is the last one StationManager saved, which stays
            // null until a station is chosen; otherwise it is the stream_url resource.
            String url = Utility.isRadiopup() ? StationManager.getStreamUrl() : getString(R.string.stream_url);
            if (url != null) {
                application.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
                player.setMediaItem(MediaItem.fromUri(url));
                player.prepare();
                player.play();
            }
        } else if ("com.quarotor.mix96buffalo.ACTION_PLAYER_STOP".equals(action)
                && application.getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
            player.pause();
            // Stopping puts the player in the idle state, which is why PodcastService prepares it
            // again on its next play.
            player.stop();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
