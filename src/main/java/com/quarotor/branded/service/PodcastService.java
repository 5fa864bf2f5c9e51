/*
 * Foreground service that drives the shared ExoPlayer for podcasts. onStartCommand reads the
 * selected podcast, posts its notification, and acts on play, stop, backward and forward intents.
 * Play claims the player, resumes at the stored fraction, and starts a one-second progress loop. A
 * player listener, attached for the service's lifetime, broadcasts state changes and applies a
 * resume position that had to wait until the duration was known. Progress is stored per URL as a
 * fraction in shared preferences, and static helpers build Android Auto's playlist and episode
 * items.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.helper.Utility;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Plays the selected podcast through the application's player, in the foreground, from the fraction
 * saved for it. It broadcasts the player's state and, while it plays, its progress.
 */
public class PodcastService extends Service {

    /**
     * Differs from StreamService's id 1, so the two foreground notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final long JUMP_MILLISECONDS = 30000;

    /**
     * Runs the progress ticks on the main thread, the thread the application built the player on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The fraction to resume from once the player knows the podcast's duration, or -1.
    private double pendingFraction = -1;

    /**
     * Registered on the shared player, which StreamService also uses, so each callback first
     * checks that podcasts own the player.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
                sendBroadcast(new Intent("com.quarotor.mix96buffalo.BROADCAST_PLAYER_STATE")
                        .setPackage(getPackageName()).putExtra("state", state));
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            ExoPlayer player = BrandedApplication.getContext().getmPlayer();
            // The duration is negative (unset) until the timeline is ready. The first timeline
            // change with a positive duration performs the deferred seek once, then resets the
            // fraction to -1. For example, 0.25 of 1,200,000 ms seeks to 300,000 ms.
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS
                    && pendingFraction >= 0 && player.getDuration() > 0) {
                player.seekTo((long) (pendingFraction * player.getDuration()));
                pendingFraction = -1;
            }
        }
    };

    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            ExoPlayer player = BrandedApplication.getContext().getmPlayer();
            // Returns without rescheduling once podcasts stop playing or lose the player, so the
            // loop ends without an explicit cancel.
            if (!BrandedApplication.getContext().isPodcastPlaying()) {
                return;
            }
            // Skips the broadcast while the duration is unknown but keeps polling; 90,000 ms into
            // 360,000 ms sends progress 0.25.
            if (player.getDuration() > 0) {
                sendBroadcast(new Intent("com.quarotor.mix96buffalo.BROADCAST_PLAYER_PROGRESS")
                        .setPackage(getPackageName())
                        .putExtra("progress", (double) player.getCurrentPosition() / player.getDuration())
                        .putExtra("duration", (double) player.getDuration())
                        .putExtra("time", (double) player.getCurrentPosition()));
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Attached before any play so that deferred seeks and state broadcasts are caught;
        // onDestroy removes it because the player outlives the service.
        BrandedApplication.getContext().getmPlayer().addListener(playerListener);
    }

    @Override
    public void onDestroy() {
        BrandedApplication.getContext().getmPlayer().removeListener(playerListener);
        // Drops a pending tick that would otherwise run after the service is gone.
        handler.removeCallbacks(progressUpdate);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication application = BrandedApplication.getContext();
        Podcast podcast = application.getSelectedPodcast();
        // Enters the foreground on every start, whatever the action, and uses the app name as the
        // title when no podcast is selected.
        startForeground(NOTIFICATION_ID, Utility.buildPlayerNotification(this, NotificationPodcastPlayerBroadcastReceiver.class,
                podcast == null ? getString(R.string.app_name) : podcast.getTitle(),
                podcast == null ? null : podcast.getShow()));

        ExoPlayer player = application.getmPlayer();
        // Stop and skip act only while podcasts own the player, so they leave a live stream alone.
        boolean holdsPodcast = application.getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS;
        // A null intent gives "" and a null action becomes "null"; neither matches a case, so the
        // service only posts its notification.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        switch (action) {
            case "com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY":
            case "com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY_REMOTE":
                // With nothing selected there is nothing to load, so the service stays in the
                // foreground without playing.
                if (podcast != null) {
                    play(podcast.getPodcastURL());
                }
                break;
            case "com.quarotor.mix96buffalo.ACTION_PLAYER_STOP":
                if (holdsPodcast) {
                    player.pause();
                    // Saves the position only when the duration is known; 600,000 of 2,400,000 ms
                    // stores 0.25 under the selected URL.
                    if (player.getDuration() > 0) {
                        savePodcastProgress((double) player.getCurrentPosition() / player.getDuration());
                    }
                }
                break;
            // The player keeps a seek within the podcast, from its start to its end.
            case "com.quarotor.mix96buffalo.ACTION_PLAYER_BACKWARD":
                if (holdsPodcast) {
                    player.seekTo(player.getCurrentPosition() - JUMP_MILLISECONDS);
                }
                break;
            case "com.quarotor.mix96buffalo.ACTION_PLAYER_FORWARD":
                if (holdsPodcast) {
                    player.seekTo(player.getCurrentPosition() + JUMP_MILLISECONDS);
                }
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Takes the player for this podcast, loading it unless the player holds it already, and plays it
     * from its saved fraction.
     */
    private void play(String url) {
        BrandedApplication application = BrandedApplication.getContext();
        ExoPlayer player = application.getmPlayer();
        MediaItem loaded = player.getCurrentMediaItem();
        // Reloads only when the live stream held the player or a different URL is loaded, so
        // resuming the same episode keeps its loaded media.
        if (application.getCurrentPlayer() != BrandedApplication.PlayerType.PODCASTS || loaded == null
                || !loaded.localConfiguration.uri.toString().equals(url)) {
            application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
            player.setMediaItem(MediaItem.fromUri(url));
        }
        // Prepares only from the idle state, as on first use or after StreamService stopped the
        // player; in any other state the player is already preparing or holds media.
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        double fraction = getPodcastProgress(url);
        // Seeks now if the duration is known, and otherwise leaves the seek to onTimelineChanged;
        // a stored 0 starts from the beginning.
        if (player.getDuration() > 0) {
            player.seekTo((long) (fraction * player.getDuration()));
        } else {
            pendingFraction = fraction;
        }
        player.play();
        // Removing before posting keeps a single progress loop when play runs repeatedly, instead
        // of stacking ticks.
        handler.removeCallbacks(progressUpdate);
        handler.post(progressUpdate);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The fraction (0 to 1) saved for the podcast with this URL, 0 when none is.
     */
    public static double getPodcastProgress(String url) {
        // Stored as a float, so the fraction comes back with float precision.
        return BrandedApplication.getContext().getSharedPreferences("podcasts", Context.MODE_PRIVATE).getFloat(url, 0);
    }

    /**
     * Saves the fraction (0 to 1) for the selected podcast.
     */
    public static void savePodcastProgress(double fraction) {
        // Keyed by the selected URL, the same key that play reads through getPodcastProgress.
        BrandedApplication.getContext().getSharedPreferences("podcasts", Context.MODE_PRIVATE).edit()
                .putFloat(BrandedApplication.getContext().getSelectedPodcastURL(), (float) fraction).apply();
    }

    public static String getPodcastFormattedDate(Date date) {
        // A null date gives an empty string; otherwise the output is the full English month name,
        // the day without padding, and a four-digit year.
        return date == null ? "" : new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date);
    }

    /**
     * Android Auto's Podcasts folder: one browsable item per playlist, in the given order.
     */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                        Realm realm, RealmResults<PodcastPlaylist> playlists,
                                                        List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(playlist.getId())
                    .setTitle(playlist.getTitle())
                    .setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts))
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // Closes the Realm the caller passed in, which the playlists come from, so they are all
        // read before this point.
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * The podcasts of the playlist whose id is parentId, each playable under its podcastId.
     */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                       Realm realm, String parentId,
                                                       List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        PodcastPlaylist playlist = realm.where(PodcastPlaylist.class).equalTo("id", parentId).findFirst();
        // An unknown parentId adds no items.
        if (playlist != null) {
            for (Podcast podcast : playlist.getPodcasts()) {
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(podcast.getPodcastId())
                        .setTitle(podcast.getTitle())
                        .setSubtitle(podcast.getShow())
                        .setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.station_image))
                        .build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        realm.close();
        result.sendResult(mediaItems);
    }
}
