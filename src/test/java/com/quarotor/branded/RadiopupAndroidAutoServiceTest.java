/*
 * Stores three stations whose URLs point at a local HttpServer, checks the tree AndroidAutoService
 * builds from them by market, genre and favorite, then expects choosing a station to make the
 * player request that station's path.
 */
package com.quarotor.branded;

import static com.quarotor.branded.AndroidAutoServiceTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarotor.branded.model.Station;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs in the radiopup profile only. */
@RunWith(RobolectricTestRunner.class)
public class RadiopupAndroidAutoServiceTest {

    @Test
    public void treeListsStationsByMarketGenreAndFavoriteAndAChosenStationPlays() throws Exception {
        AppHarness harness = new AppHarness();
        // The server's handler thread adds to this list while the test thread reads it, hence a
        // copy-on-write list.
        List<String> requested = new CopyOnWriteArrayList<>();
        HttpServer server = AppHarness.serveStream(0, requested);
        // Port 0 lets the system pick a free port, which is read back from the server to build the
        // station URLs.
        String streams = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Realm.getDefaultInstance().executeTransaction(realm -> {
                realm.copyToRealm(new Station("s1", "Rock 101", streams + "/s1", "Buffalo", "Rock", true));
                realm.copyToRealm(new Station("s2", "Jazz 88", streams + "/s2", "Albany", "Jazz", false));
                realm.copyToRealm(new Station("s3", "Alt 92", streams + "/s3", "Buffalo", "Rock", false));
            });
            AndroidAutoClient auto = new AndroidAutoClient(harness.app);

            assertEquals(List.of("marketsMediaId browsable", "genresMediaId browsable", "favoritesMediaId browsable"),
                    ids(auto.children("rootMediaId")));
            // Markets are distinct values in ascending order; Buffalo appears once though two
            // stations have it.
            assertEquals(List.of("Albany browsable", "Buffalo browsable"), ids(auto.children("marketsMediaId")));
            assertEquals(List.of("Jazz browsable", "Rock browsable"), ids(auto.children("genresMediaId")));
            // Only s1 was stored with true as the last argument, and only it is listed.
            assertEquals(List.of("s1 playable"), ids(auto.children("favoritesMediaId")));
            // s3 comes before s1: stations are ordered by name, Alt 92 before Rock 101, not by id
            // or storage order.
            assertEquals(List.of("s3 playable", "s1 playable"), ids(auto.children("Buffalo")));
            assertEquals(List.of("s2 playable"), ids(auto.children("Jazz")));

            auto.playFromMediaId("s2");
            assertEquals(List.of("StreamService ACTION_PLAYER_PLAY"), harness.runStartedServices());
            assertTrue(harness.app.isPlaying());
            // The request comes from another thread; this waits at most 500 × 10 ms = 5 s for the
            // first one.
            for (int i = 0; i < 500 && requested.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals(List.of("/s2"), requested);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
