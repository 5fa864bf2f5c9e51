/*
 * Drives podcast playback end to end: MainActivity opens the player dialog for the selected
 * podcast, clicks and notification actions start PodcastService commands, and AppHarness runs them
 * on one service instance while the player reads silent WAV temp files. Assertions check the
 * player's position, the saved progress fraction, the dialog's texts and the lines the analytics
 * stub logs. setUp builds a new AppHarness before each test, so each starts from an emptied store.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.util.Log;
import android.widget.SeekBar;

import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlaybackTest {

    // What the player may play on its own between two commands, in milliseconds.
    private static final double PLAYED = 1000;

    private AppHarness harness;
    private BrandedApplication app;

    @Before
    public void setUp() {
        harness = new AppHarness();
        app = harness.app;
    }

    /**
     * Each call builds a new activity, so a second launch in one test reads the saved progress
     * afresh.
     */
    private PodcastPlayerFragment launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return (PodcastPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("podcastPlayer");
    }

    /**
     * The prefix is the one runStartedServices strips, so these intents match the commands that
     * the app sends itself.
     */
    private Intent command(String action) {
        return new Intent(app, PodcastService.class).setAction("com.quarotor.mix96buffalo." + action);
    }

    /**
     * The analytics stub logs each event under this tag as name and params, so the tests search
     * the joined text.
     */
    private static String analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
    }

    @Test
    public void launchShowsTheSelectedPodcastWhoseDialogPlaysIt() throws Exception {
        harness.storePodcast("p1", "First", 120);
        Podcast selected = harness.storePodcast("p2", "Second", 120);
        app.setSelectedPodcastURL(selected.getPodcastURL());
        PodcastPlayerFragment dialog = launch();
        assertEquals("Second", dialog.titleTextView.getText().toString());
        assertEquals("NOVEMBER 14, 2023", dialog.dateTextView.getText().toString());
        // Date and show are the fixed values AppHarness gives every podcast, so only the title
        // tells the two stored podcasts apart.
        assertEquals("The Show", dialog.showTextView.getText().toString());

        dialog.playPauseButton.performClick();
        assertEquals(List.of("PodcastService ACTION_PLAYER_PLAY"), harness.runStartedServices());
        // The player's item is the selected p2's file URL, not that of p1, which was stored first.
        assertEquals(selected.getPodcastURL(), app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(app.isPodcastPlaying());
        // The service's buffering state reached the dialog, which showed its progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().contains(dialog.progress));
        // The click also logged an event whose params hold action=play.
        assertTrue(analytics().contains("action=play"));
    }

    @Test
    public void pauseAndScrubSaveTheFractionThatPlayResumesFrom() throws Exception {
        Podcast podcast = harness.storePodcast("p1", "First", 120);
        app.setSelectedPodcastURL(podcast.getPodcastURL());
        PodcastPlayerFragment dialog = launch();
        dialog.playPauseButton.performClick();
        harness.runStartedServices();
        // The jumps need a known duration; awaitDuration polls without moving the clock, so the
        // position is still at zero.
        harness.awaitDuration();
        dialog.jumpForwardButton.performClick();
        dialog.jumpForwardButton.performClick();
        dialog.playPauseButton.performClick();
        harness.runStartedServices();

        assertFalse(app.isPodcastPlaying());
        // Two 30-second jumps from 0 in a 120-second podcast: 60000 / 120000 = 0.5, saved on
        // pause.
        assertEquals(0.5, PodcastService.getPodcastProgress(podcast.getPodcastURL()), 0.01);
        PodcastPlayerFragment reopened = launch();
        // The seek bar runs to 1000, so the saved 0.5 shows as 500.
        assertEquals(500, reopened.progressSeekBar.getProgress(), 10);

        SeekBar seekBar = reopened.progressSeekBar;
        SeekBar.OnSeekBarChangeListener scrub = shadowOf(seekBar).getOnSeekBarChangeListener();
        scrub.onStartTrackingTouch(seekBar);
        // Runs whatever command the touch start sent, before the new position is set.
        harness.runStartedServices();
        seekBar.setProgress(250);
        scrub.onStopTrackingTouch(seekBar);
        // Release saves 250 / 1000 = 0.25 at once, before any command runs.
        assertEquals(0.25, PodcastService.getPodcastProgress(podcast.getPodcastURL()), 1e-6);
        harness.runStartedServices();

        assertTrue(app.isPodcastPlaying());
        // 0.25 of 120 s resumes at 30000 ms, give or take what PLAYED allows.
        assertEquals(30000, app.getmPlayer().getCurrentPosition(), PLAYED);
        // The progress broadcast reached the dialog: time played and time left.
        assertEquals("0:30", reopened.currentTimeTextView.getText().toString());
        // Time left is 120 − 30 = 90 s, "1:30", or "1:29" once the player has moved slightly past
        // 30 s.
        assertTrue(reopened.durationTextView.getText().toString().matches("1:(29|30)"));
    }

    @Test
    public void jumpsStayWithinThePodcast() throws Exception {
        Podcast podcast = harness.storePodcast("p1", "First", 120);
        app.setSelectedPodcastURL(podcast.getPodcastURL());
        PodcastService.savePodcastProgress(0.1);
        app.startService(command("ACTION_PLAYER_PLAY"));
        harness.runStartedServices();
        harness.awaitDuration();
        // 0.1 of 120 s starts playback at 12000 ms.
        assertEquals(12000, app.getmPlayer().getCurrentPosition(), PLAYED);

        app.startService(command("ACTION_PLAYER_BACKWARD"));
        harness.runStartedServices();
        // Jumping back 30 s from 12 s stops at 0 instead of going to −18 s.
        assertEquals(0, app.getmPlayer().getCurrentPosition(), PLAYED);

        PodcastService.savePodcastProgress(0.9);
        app.startService(command("ACTION_PLAYER_PLAY"));
        app.startService(command("ACTION_PLAYER_FORWARD"));
        harness.runStartedServices();
        // 0.9 of 120 s is 108 s; forward 30 s would reach 138 s, so it stops at the end, 120000
        // ms. Play and forward run in one drain, in that order.
        assertEquals(120000, app.getmPlayer().getCurrentPosition(), PLAYED);
    }

    @Test
    public void notificationActionsReachTheServiceWhileAPodcastIsSelected() throws Exception {
        Podcast podcast = harness.storePodcast("p1", "First", 120);
        app.setSelectedPodcastURL(podcast.getPodcastURL());
        app.startService(command("ACTION_PLAYER_PLAY"));
        harness.runStartedServices();
        // service returns the instance that runStartedServices built; its foreground notification
        // carries the podcast's title.
        Notification notification = shadowOf(harness.service(PodcastService.class)).getLastForegroundNotification();
        assertEquals("First", notification.extras.getString(Notification.EXTRA_TITLE));

        // The second action stops playback and logs both the pause event and the audio_pause
        // event.
        notification.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("PodcastService ACTION_PLAYER_STOP"), harness.runStartedServices());
        assertFalse(app.isPodcastPlaying());
        assertTrue(analytics().contains("action=pause"));
        assertTrue(analytics().contains("audio_pause"));

        // The first action resumes playback of the same podcast.
        notification.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        harness.runStartedServices();
        assertTrue(app.isPodcastPlaying());
        assertTrue(analytics().contains("audio_playback"));

        app.setSelectedPodcastURL(null);
        notification.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // With no podcast selected, the same stop action starts no command.
        assertTrue(harness.runStartedServices().isEmpty());
    }

    @Test
    public void formatTimeShowsHoursFromAnHourOn() {
        // 59999 ms truncates to 59 s, "0:59"; 3599000 stays as minutes and seconds, "59:59";
        // 3605000 is 1 h 0 min 5 s, "1:00:05".
        assertEquals("0:59", Utility.formatTime(59999));
        assertEquals("59:59", Utility.formatTime(3599000));
        assertEquals("1:00:05", Utility.formatTime(3605000));
    }
}
