/*
 * Sends play, stop and next through NotificationPlayerBroadcastReceiver and the stream
 * notification, and checks which StreamService commands follow. The stream URL comes from
 * R.string.stream_url, and a local server on that URL's port records each path requested.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.service.StreamService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StreamPlaybackTest {

    @Test
    public void lockScreenPlayAndStopDriveTheStreamAndOtherActionsDoNothing() throws Exception {
        AppHarness harness = new AppHarness();
        BrandedApplication app = harness.app;
        Uri stream = Uri.parse(app.getString(R.string.stream_url));
        List<String> requested = new CopyOnWriteArrayList<>();
        // The server binds the port named in stream_url, so the app's own URL reaches it
        // unchanged; if that port is taken, creating the server throws.
        HttpServer server = AppHarness.serveStream(stream.getPort(), requested);
        try {
            app.sendBroadcast(new Intent(app, NotificationPlayerBroadcastReceiver.class)
                    .setAction("com.quarotor.mix96buffalo.BROADCAST_PLAYER_PLAY"));
            // Runs the broadcast delivery on the main looper so the receiver has started the
            // service before it is drained.
            ShadowLooper.idleMainLooper();
            assertEquals(List.of("StreamService ACTION_PLAYER_PLAY"), harness.runStartedServices());
            assertEquals(stream, app.getmPlayer().getCurrentMediaItem().localConfiguration.uri);
            assertTrue(app.isPlaying());
            for (int i = 0; i < 500 && requested.isEmpty(); i++) {
                Thread.sleep(10);
            }
            // Exactly one request was made, for the stream URL's path.
            assertEquals(List.of(stream.getPath()), requested);

            Notification notification = shadowOf(harness.service(StreamService.class)).getLastForegroundNotification();
            notification.actions[1].actionIntent.send();
            ShadowLooper.idleMainLooper();
            assertEquals(List.of("StreamService ACTION_PLAYER_STOP"), harness.runStartedServices());
            assertFalse(app.isPlaying());
            // Exactly two analytics lines by now, one from the play and one from the pause, and
            // the second holds action=pause.
            assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
            assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg.contains("action=pause"));

            app.sendBroadcast(new Intent(app, NotificationPlayerBroadcastReceiver.class)
                    .setAction("com.quarotor.mix96buffalo.BROADCAST_PLAYER_NEXT"));
            ShadowLooper.idleMainLooper();
            // A next broadcast starts no service command at all.
            assertTrue(harness.runStartedServices().isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
