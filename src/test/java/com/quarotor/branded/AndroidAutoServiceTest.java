/*
 * Checks the media tree and the session controls that AndroidAutoService offers a client, reached
 * through AndroidAutoClient over a store that AppHarness empties when built. The first test adds
 * playlists and expects the root to gain a podcasts node. The second drives play, pause, stop,
 * jumps, search and media buttons, and compares the commands AppHarness runs with the expected
 * sequence and the session state.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    /**
     * Turns each item into "mediaId playable" or "mediaId browsable", so one assertEquals checks
     * ids, order and kind together; RadiopupAndroidAutoServiceTest imports it statically, so it is
     * static and package-private.
     */
    static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            ids.add(item.getMediaId() + (item.isPlayable() ? " playable" : " browsable"));
        }
        return ids;
    }

    @Test
    public void treeHasListenLiveAndPodcastsOnlyOnceAPlaylistIsStored() throws Exception {
        AppHarness harness = new AppHarness();
        AndroidAutoClient auto = new AndroidAutoClient(harness.app);
        // With an empty store the root holds only the live item and no podcasts node.
        assertEquals(List.of("listenLiveMediaId playable"), ids(auto.children("rootMediaId")));

        Podcast podcast = harness.storePodcast("p1", "First", 60);
        PodcastPlaylist news = new PodcastPlaylist("news", "News");
        news.getPodcasts().add(podcast);
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.copyToRealm(news);
            // "arts" is stored with no podcasts, yet the podcasts node still lists it, so an empty
            // playlist appears as a browsable node.
            realm.copyToRealm(new PodcastPlaylist("arts", "Arts"));
        });

        assertEquals(List.of("listenLiveMediaId playable", "podcastsMediaId browsable"), ids(auto.children("rootMediaId")));
        // Playlists come back in ascending order, arts before news, though they were stored the
        // other way round.
        assertEquals(List.of("arts browsable", "news browsable"), ids(auto.children("podcastsMediaId")));
        // A playlist's id is its media id, and its podcasts are listed by podcast id as playable
        // items.
        assertEquals(List.of("p1 playable"), ids(auto.children("news")));
    }

    @Test
    public void sessionControlsReachTheCurrentPlayerAndTheStateFollows() throws Exception {
        AppHarness harness = new AppHarness();
        Podcast podcast = harness.storePodcast("p1", "First", 60);
        AndroidAutoClient auto = new AndroidAutoClient(harness.app);
        // With nothing known or playing, nothing is sent.
        auto.playFromMediaId("unknown");
        auto.stop();
        auto.pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // runStartedServices drains only the intents started since its last call, so an empty list
        // proves none of the three calls started a service.
        assertTrue(harness.runStartedServices().isEmpty());

        auto.playFromMediaId("listenLiveMediaId");
        assertEquals(List.of("StreamService ACTION_PLAYER_PLAY"), harness.runStartedServices());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, auto.controller.getPlaybackState().getState());
        // getActions is a bitmask, and exact equality means a playing stream offers pause and
        // nothing else.
        assertEquals(PlaybackStateCompat.ACTION_PAUSE, auto.controller.getPlaybackState().getActions());
        // PLAY_PAUSE on a playing stream turns into a stop command, not a pause.
        auto.pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(List.of("StreamService ACTION_PLAYER_STOP"), harness.runStartedServices());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, auto.controller.getPlaybackState().getState());
        assertEquals(PlaybackStateCompat.ACTION_PLAY, auto.controller.getPlaybackState().getActions());

        // Each command runs before the next is sent, as the service takes the player in between.
        auto.playFromMediaId("p1");
        List<String> sent = new ArrayList<>(harness.runStartedServices());
        auto.sendCustomAction("jumpForward30");
        auto.sendCustomAction("jumpBack30");
        // The two jumps and the pause run in one drain, in the order sent; pause arrives as
        // ACTION_PLAYER_STOP.
        auto.pause();
        sent.addAll(harness.runStartedServices());
        // The search text plays no part: the expected command is a plain ACTION_PLAYER_PLAY of the
        // same podcast.
        auto.playFromSearch("anything");
        sent.addAll(harness.runStartedServices());
        auto.stop();
        sent.addAll(harness.runStartedServices());
        auto.play();
        sent.addAll(harness.runStartedServices());
        auto.pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        sent.addAll(harness.runStartedServices());
        // Only the first play of a podcast chosen from the tree is ACTION_PLAYER_PLAY_REMOTE;
        // later plays are ACTION_PLAYER_PLAY.
        assertEquals(List.of("PodcastService ACTION_PLAYER_PLAY_REMOTE", "PodcastService ACTION_PLAYER_FORWARD",
                "PodcastService ACTION_PLAYER_BACKWARD", "PodcastService ACTION_PLAYER_STOP",
                "PodcastService ACTION_PLAYER_PLAY", "PodcastService ACTION_PLAYER_STOP",
                "PodcastService ACTION_PLAYER_PLAY", "PodcastService ACTION_PLAYER_STOP"), sent);
        // Playing p1 from the tree also made it the app's selected podcast.
        assertEquals(podcast.getPodcastURL(), harness.app.getSelectedPodcastURL());
    }
}
