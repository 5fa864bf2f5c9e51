/*
 * Exposes the app's stations, live stream and podcasts to car and media-browser clients, and maps
 * their transport commands onto StreamService and PodcastService. onCreate builds or reuses the
 * application-wide media session, publishes its token and installs the callback, so client
 * commands arrive through that callback. Utility.isRadiopup() chooses between two browse trees: a
 * markets/genres/favorites tree filled by StationManager, or a Listen Live item plus a
 * podcast-playlist folder filled by PodcastService. Play and stop decisions read the current
 * player type and playing flags held by BrandedApplication, and each start or stop also rewrites
 * the session's playback state.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * These are the IDs of the fixed browse nodes. onLoadChildren and playAndroidAuto pass any
     * other ID on as a station or podcast identifier.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    /**
     * Matched in onCustomAction, which forwards each one to PodcastService as its forward or
     * backward action.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    private static final String GENRES_MEDIA_ID = "genresMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";

    /**
     * Token of mSession, handed to the browser service in setupMediaSession so that clients can
     * connect to the session.
     */
    private MediaSessionCompat.Token mSessionToken;
    /**
     * This session is shared through BrandedApplication. If another component created it first,
     * this service adopts it rather than creating a second session.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    /**
     * Receives the transport commands from connected clients once setCallback has run. The
     * play-type callbacks start a service through resumeAndroidAuto or playAndroidAuto, and pause
     * and stop go through stopAndroidAuto. Analytics are logged only when Utility reports car UI
     * mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        // Stop is handled exactly like pause, including the "pause" analytics label.
        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            // The chosen item's ID decides which service starts and what it plays; see
            // playAndroidAuto.
            playAndroidAuto(mediaId);

            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The search query is ignored, and whichever player is current is resumed.
            resumeAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            // Both jump actions always go to PodcastService, whatever the current player is, and
            // unknown action names are ignored. Start failures are caught and printed, so a
            // rejected service start does not escape the session callback.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_BACKWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Overrides the library's default key handling without calling super, so only the four
        // keys below have any effect. Any other key, any key-up, and any intent that lacks a key
        // event or has a different action returns false.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            if (mSession == null) {
                return false;
            }

            String action = mediaButtonEvent.getAction();

            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (keyEvent == null)
                    return false;

                // Only the key-down half of a press acts, so one press gives one command instead
                // of two.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                switch (keyEvent.getKeyCode()) {

                    // Play and pause keys map directly to resume and stop. Unlike the transport
                    // callbacks, they log no analytics.
                    case KeyEvent.KEYCODE_MEDIA_PLAY: {
                        resumeAndroidAuto();
                        return true;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        stopAndroidAuto();
                        return true;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        // The toggle pauses when the stream or a podcast is playing. This branch
                        // logs its analytics under "lock screen" without a car-mode check.
                        if (BrandedApplication.getContext().isPlaying() || BrandedApplication.getContext().isPodcastPlaying()) {
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_MEDIA_STOP: {
                        stopAndroidAuto();
                        return true;
                    }
                }
            }

            return false;
        }
    };

    /**
     * Accepts only ACTION_MEDIA_BUTTON broadcasts that carry a key event. It stores the event,
     * prints its action and aborts the broadcast, which stops delivery to lower-priority receivers
     * when the broadcast is ordered. It does not change playback.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {

            }

            abortBroadcast();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The session is set up at creation, so its token is already registered when the first
        // client calls onGetRoot.
        setupMediaSession();
    }

    /**
     * Gets or creates the session, then sets its flags, activates it, publishes its token and
     * installs the callback, in that order. setSessionToken may be called only once per service
     * instance, and onCreate is the only caller here.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiver =
                new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        // Assign the component to a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Keeping the session on the application object lets a later instance of this service pick
        // up the same session instead of creating another.
        if(BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Media buttons are routed only to an active session.
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);

        // A session holds one callback, so on a reused session this replaces whatever callback was
        // installed before.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Every client gets the same root with no extras, whatever its package or uid.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    /**
     * Each branch either sends the result here or hands it to a helper. The library rejects a
     * Result that is neither sent nor detached by the time onLoadChildren returns.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // This Realm instance is closed here in both root branches and the markets and genres
        // branches. The other branches pass it on to StationManager or PodcastService.
        Realm realm = Realm.getDefaultInstance();

        if(Utility.isRadiopup()) {
            if(parentId.equals(ROOT_MEDIA_ID)) {

                // All three root entries are browsable folders. Each one's media ID comes back as
                // parentId in a later onLoadChildren call, and all three use the listen-live icon.
                MediaDescriptionCompat.Builder marketsBuilder = new MediaDescriptionCompat.Builder();
                marketsBuilder.setMediaId(MARKETS_MEDIA_ID);
                marketsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                marketsBuilder.setTitle("Browse A-Z");
                mediaItems.add(new MediaBrowserCompat.MediaItem(marketsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder genresBuilder = new MediaDescriptionCompat.Builder();
                genresBuilder.setMediaId(GENRES_MEDIA_ID);
                genresBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                genresBuilder.setTitle("Genres");
                mediaItems.add(new MediaBrowserCompat.MediaItem(genresBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder favoritesBuilder = new MediaDescriptionCompat.Builder();
                favoritesBuilder.setMediaId(FAVORITES_MEDIA_ID);
                favoritesBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                favoritesBuilder.setTitle("Favorites");
                mediaItems.add(new MediaBrowserCompat.MediaItem(favoritesBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                realm.close();
                // The items hold only built descriptions and no Realm objects, so sending them
                // after the close is fine.
                result.sendResult(mediaItems);

            } else if (parentId.equals(MARKETS_MEDIA_ID)){
                // The market and genre helpers are not given the Realm, so it is closed before
                // they run.
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            } else if (parentId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            } else if (parentId.equals(FAVORITES_MEDIA_ID)) {
                // Favorites and any unrecognised ID take the same path. The helper receives the
                // raw ID and the open Realm and decides which stations to list.
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            }
        } else {

            // This query runs for every non-radiopup request. At the root only its size is used,
            // to decide whether the Podcasts folder appears.
            RealmResults<PodcastPlaylist> realmResults = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            if (parentId.equals(ROOT_MEDIA_ID)) {

                MediaDescriptionCompat.Builder liveBuilder = new MediaDescriptionCompat.Builder();
                liveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                liveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                liveBuilder.setTitle("Listen Live");
                // Listen Live is playable rather than browsable, so selecting it calls
                // onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID.
                mediaItems.add(new MediaBrowserCompat.MediaItem(liveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                // When no playlists are stored, the root holds only Listen Live.
                if (realmResults.size() > 0) {
                    MediaDescriptionCompat.Builder podcastBuilder = new MediaDescriptionCompat.Builder();
                    podcastBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    podcastBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    podcastBuilder.setTitle("Podcasts");
                    mediaItems.add(new MediaBrowserCompat.MediaItem(podcastBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                realm.close();
                result.sendResult(mediaItems);

            } else {

                // PODCASTS_MEDIA_ID lists the title-sorted playlists. Any other ID is passed to
                // the helper as the parent whose podcasts are listed.
                if (parentId.equals(PODCASTS_MEDIA_ID)) {
                    PodcastService.generateAndroidAutoPlaylistItems(result, realm, realmResults, mediaItems, this);
                } else {
                    PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
                }
            }
        }
    }

    /**
     * In radiopup mode any media ID is treated as a station and saved through StationManager
     * before the stream starts. Otherwise LISTEN_LIVE_MEDIA_ID starts the stream, and any other ID
     * is looked up as a Podcast podcastId. The playback state switches to playing only after the
     * start call returns without throwing.
     */
    private void playAndroidAuto(String mediaId) {
        if (Utility.isRadiopup()) {
            StationManager.saveStreamUrl(mediaId);
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                toggleMediaPlaybackState(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
                System.out.println("SHOULD PLAY LISTEN LIVE");

                Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
                intent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY");

                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                    toggleMediaPlaybackState(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Realm realm = Realm.getDefaultInstance();
                // If no stored podcast matches the ID, nothing starts and the playback state is
                // left unchanged.
                Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();

                if (podcast != null) {
                    // The selection is set by URL, and the application is then asked for the
                    // selected podcast. PodcastService gets the remote-play action only if that
                    // lookup returns a podcast.
                    BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        System.out.println("SHOULD PLAY PODCAST");

                        Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                        intent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY_REMOTE");

                        try {
                            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                            toggleMediaPlaybackState(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The Realm is closed only after the podcast's URL has been read, because a
                // managed Realm object cannot be used once its Realm is closed.
                realm.close();
            }
        }
    }

    /**
     * Publishes a minimal state in which playing advertises only pause and stopped advertises only
     * play. A pause is reported as STATE_STOPPED, not STATE_PAUSED. The position is always 0 at
     * speed 1.0, so no podcast progress is reported. mSession must already be set by
     * setupMediaSession.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat newState;

        if (isPlaying) {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        } else {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        }

        mSession.setPlaybackState(newState);
    }

    /**
     * Resumes whichever player the application marks as current. PODCASTS goes to PodcastService,
     * and any other value, including LISTENLIVE, goes to StreamService. Unlike playAndroidAuto, it
     * does not change the selected station or podcast.
     */
    private void resumeAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                toggleMediaPlaybackState(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                toggleMediaPlaybackState(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a stop only to the player that is both current and playing. For example, a current
     * PODCASTS player that is not playing gets no intent.
     */
    private void stopAndroidAuto() {
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_STOP");

            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_STOP");

            try {
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The session is marked stopped in every case, so clients show play even when nothing was
        // running.
        toggleMediaPlaybackState(false);
    }
}
