package com.quarotor.branded;

import android.support.v4.media.MediaBrowserCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/**
 * Android Auto's part, run by the README's command in either build: stores a playlist, a podcast
 * and a station as its input, connects to AndroidAutoService as Auto does, prints the tree from the
 * root down, then plays the last playable item through the session and prints what that caused.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoExample {

    @Test
    public void browseAndPlay() throws Exception {
        AppHarness harness = new AppHarness();
        Podcast podcast = harness.storePodcast("podcast-1", "Morning Interview", 60);
        PodcastPlaylist playlist = new PodcastPlaylist("playlist-1", "Interviews");
        playlist.getPodcasts().add(podcast);
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.copyToRealm(playlist);
            realm.copyToRealm(new Station("station-1", "Rock 101", "http://127.0.0.1:8096/rock", "Buffalo", "Rock", true));
        });

        AndroidAutoClient auto = new AndroidAutoClient(harness.app);
        // The walk starts at the root with no indent. It returns the last playable item met
        // depth-first, or null if the tree has none.
        String playable = print(auto, "rootMediaId", "");
        auto.playFromMediaId(playable);
        // The session's command only reaches the player once the started services run, so the
        // state printed below follows this call.
        System.out.println("Played " + playable + ", which sent: " + harness.runStartedServices());
        System.out.println("Session: " + auto.controller.getPlaybackState());
    }

    /** Prints the tree below parentId and returns the id of its last playable item. */
    private static String print(AndroidAutoClient auto, String parentId, String indent) {
        String playable = null;
        for (MediaBrowserCompat.MediaItem item : auto.children(parentId)) {
            System.out.println(indent + item.getDescription().getTitle() + " [" + item.getMediaId()
                    + (item.isPlayable() ? ", playable]" : "]"));
            String below = item.isPlayable() ? item.getMediaId() : print(auto, item.getMediaId(), indent + "  ");
            // A branch with no playable item below it gives null and keeps the earlier find.
            playable = below == null ? playable : below;
        }
        return playable;
    }
}
