/*
 * Holds process-wide playback state. onCreate sets a static self-reference, initializes the image
 * loader and the default Realm, and builds one ExoPlayer that StreamService and PodcastService
 * both drive. currentPlayer records which side last claimed that player, so isPlaying and
 * isPodcastPlaying report playback only for the matching side, even though the play-when-ready
 * flag is common to both. The selected podcast is kept as a URL and looked up in Realm on each
 * request, and the media session is stored here by whichever code creates it.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The app's shared state: the one player that StreamService and PodcastService take turns with, the
 * media session, and the selected podcast.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { PODCASTS, LISTENLIVE }

    /**
     * Set in onCreate; static callers such as the helpers and services get null if they read it
     * before then.
     */
    private static BrandedApplication context;
    private ExoPlayer mPlayer;
    private MediaSessionCompat mSession;
    /**
     * Null until a service first claims the player, so both playing checks return false until
     * then.
     */
    private PlayerType currentPlayer;
    private String selectedPodcastURL;
    private Realm realm;

    public static BrandedApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Kept open for the application's lifetime, because getSelectedPodcast queries it on every
        // call.
        realm = Realm.getDefaultInstance();
        mPlayer = new ExoPlayer.Builder(this).build();
    }

    /** The live stream plays. */
    public boolean isPlaying() {
        // Play-when-ready belongs to the shared player, so it only counts as live playback while
        // the live stream owns the player.
        return currentPlayer == PlayerType.LISTENLIVE && mPlayer.getPlayWhenReady();
    }

    public boolean isPodcastPlaying() {
        return currentPlayer == PlayerType.PODCASTS && mPlayer.getPlayWhenReady();
    }

    public String getSelectedPodcastURL() {
        return selectedPodcastURL;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** The stored podcast with the selected URL, or null. */
    public Podcast getSelectedPodcast() {
        return selectedPodcastURL == null ? null
                : realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }

    public ExoPlayer getmPlayer() {
        return mPlayer;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    /** Which service last took the player. */
    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }
}
