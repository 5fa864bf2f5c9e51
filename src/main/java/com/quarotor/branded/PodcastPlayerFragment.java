/*
 * Shows the currently selected podcast in a dialog (artwork, date, title, show, a progress bar, a
 * seek bar, elapsed and remaining time) and turns button presses and seek-bar drags into action
 * intents sent to PodcastService. The app-wide object from BrandedApplication.getContext()
 * supplies the shared state: the selected podcast and its URL, the player, and the playing flags.
 * Two broadcast receivers are registered in onResume and unregistered in onPause; they feed player
 * state and progress back into the views. A scrub pauses the service, saves the new fraction and
 * starts playback again. A Realm instance is opened on attach and closed on destroy.
 */
package com.quarotor.branded;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

/**
 * Dialog fragment whose view fields are bound once in onCreateView; most later updates null-check
 * the optional views, so a layout may leave some of them out.
 */
public class PodcastPlayerFragment extends DialogFragment {

    protected ImageButton playPauseButton;
    protected ImageButton jumpBackwardButton;
    protected ImageButton jumpForwardButton;
    protected ImageView podcastImageView;
    protected TextView dateTextView;
    protected TextView titleTextView;
    protected TextView durationTextView;
    protected TextView currentTimeTextView;
    protected ProgressBar progressBar;
    protected SeekBar progressSeekBar;
    /**
     * Buffering dialog created in onCreateView, shown when the buffering state arrives and
     * dismissed on any other state or when playback starts.
     */
    protected ProgressDialog progress;
    protected TextView showTextView;
    /**
     * Both receivers are rebuilt on every onResume and unregistered in onPause; the null checks
     * there skip unregistering if no receiver has been made yet.
     */
    private BroadcastReceiver playerStateReceiver;
    private BroadcastReceiver playerProgressReceiver;
    /**
     * Opened in onAttach and closed in onDestroy.
     */
    private Realm realm;
    private View parentView;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public PodcastPlayerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog's layout is inflated into parentView and its view fields are bound here, before
        // playPauseButton and titleTextView are used without a null check.
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_podcast_player, container, false);
        playPauseButton = parentView.findViewById(R.id.playPauseButton);
        jumpBackwardButton = parentView.findViewById(R.id.jumpBackwardButton);
        jumpForwardButton = parentView.findViewById(R.id.jumpForwardButton);
        podcastImageView = parentView.findViewById(R.id.podcastImageView);
        dateTextView = parentView.findViewById(R.id.dateTextView);
        titleTextView = parentView.findViewById(R.id.titleTextView);
        showTextView = parentView.findViewById(R.id.showTextView);
        durationTextView = parentView.findViewById(R.id.durationTextView);
        currentTimeTextView = parentView.findViewById(R.id.currentTimeTextView);
        progressBar = parentView.findViewById(R.id.progressBar);
        progressSeekBar = parentView.findViewById(R.id.progressSeekBar);
        // Built against the hosting activity but not shown until a buffering broadcast arrives.
        progress = new ProgressDialog(getActivity());
        playPauseButton.setOnClickListener(view -> playPause());
        jumpBackwardButton.setOnClickListener(view -> jumpBackward());
        jumpForwardButton.setOnClickListener(view -> jumpForward());

        // Set play/pause button.
        if (BrandedApplication.getContext().isPlaying()) {
            // The initial icon follows isPlaying, while playPause decides what to do from
            // isPodcastPlaying.
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        }
        else {
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }

        // Restore saved progress.
        if (BrandedApplication.getContext().getSelectedPodcastURL() != null) {
            // The value stored for the selected URL is passed to updateProgress as a fraction; 0.4
            // sets the progress bar to 40 and the seek bar to 400.
            updateProgress(PodcastService.getPodcastProgress(BrandedApplication.getContext().getSelectedPodcastURL()));
        }

        // Update Podcast info with stored selectedPodcast.
        refreshMetaData();

        // The scrub listener is attached only when the layout has a seek bar.
        if (progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only update UI as user drags the progress bar.
                    // Actual seek will occur after user finishes moving the progress bar.

                    if (BrandedApplication.getContext().getmPlayer() != null) {
                        // The duration is read from the shared player on every change, so it
                        // always matches the media loaded at that moment.
                        double totalDuration = BrandedApplication.getContext().getmPlayer().getDuration();

                        // progress goes from 0 to 1000, so 50 means 50/1000 = 0.05 as a percentage.
                        // Multiply the percentage with total duration to get the time the user
                        // has scrubbed to.
                        double percentage = progress / 1000.0;

                        // With the bar at 500 and a duration of 180000, the percentage is 0.5 and
                        // currentTime is 90000.
                        double currentTime = percentage * totalDuration;

                        // This also runs when updateProgress sets the bar from code, because
                        // fromUser is ignored, so the time labels are recomputed from the bar
                        // position on each progress broadcast as well.
                        updateDurationAndCurrentTime(totalDuration, currentTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Playback is paused as soon as the drag begins; onStopTrackingTouch starts it
                    // again.
                    stopPodcastService();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek bar value is in thousandths, so dividing by 1000.0 gives the
                    // fraction stored for this podcast. A bar at 250 saves 0.25, and
                    // startPodcastService then resumes playback from that saved point.
                    PodcastService.savePodcastProgress(seekBar.getProgress() / 1000.0);
                    startPodcastService();

                    // Analytics.
                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        // The scrub is logged only when a selected podcast exists.
                        Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("scrub",
                                BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                    }
                }
            });
        }

        return parentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state.
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the state extra only when it is present and passes it on to onStateChanged.
        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("state")) {
                    // The -1 default is never used, because the extra is checked first. A value
                    // that matches none of the player's states is ignored by onStateChanged.
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(getActivity(), playerStateReceiver, new IntentFilter("com.quarotor.mix96buffalo.BROADCAST_PLAYER_STATE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        playerProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("progress")) {
                    // Only the progress extra is checked for; duration and time fall back to -1
                    // when absent.
                    double fraction = intent.getDoubleExtra("progress", -1);
                    double duration = intent.getDoubleExtra("duration", -1);
                    double time = intent.getDoubleExtra("time", -1);
                    onProgressChanged(fraction, duration, time);
                }
            }
        };
        ContextCompat.registerReceiver(getActivity(), playerProgressReceiver, new IntentFilter("com.quarotor.mix96buffalo.BROADCAST_PLAYER_PROGRESS"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the BroadcastReceiver that was registered in onResume()
        if (playerStateReceiver != null) {
            // Unregistered on the same activity context that registered it in onResume.
            getActivity().unregisterReceiver(playerStateReceiver);
        }
        if (playerProgressReceiver != null) {
            getActivity().unregisterReceiver(playerProgressReceiver);
        }
    }

    /**
     * Toggles playback from the isPodcastPlaying flag and does nothing when no podcast is
     * selected; the icon changes at once, and later state broadcasts may change it again.
     */
    protected void playPause() {
        // Check if already playing.
        if (BrandedApplication.getContext().isPodcastPlaying()) {
            // Stop player.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                stopPodcastService();
                playPauseButton.setImageResource(R.drawable.podcast_play);

                // Analytics.
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause",
                        BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        }
        else {
            // Start player.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                startPodcastService();
                playPauseButton.setImageResource(R.drawable.podcast_pause);

                // Analytics.
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play",
                        BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        }
    }

    /**
     * Sends the backward action to the service, which decides how far to jump.
     */
    protected void jumpBackward() {
        Intent playBackwardIntent = new Intent(getActivity(), PodcastService.class);
        playBackwardIntent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_BACKWARD");
        ContextCompat.startForegroundService(getActivity(), playBackwardIntent);
    }

    /**
     * Sends the forward action to the service, which decides how far to jump.
     */
    protected void jumpForward() {
        Intent playForwardIntent = new Intent(getActivity(), PodcastService.class);
        playForwardIntent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_FORWARD");
        ContextCompat.startForegroundService(getActivity(), playForwardIntent);
    }

    /**
     * The play command is sent asynchronously; the icon and dialog change here only if isPlaying
     * is already true when the call is made, otherwise the state receiver updates them later.
     */
    private void startPodcastService() {
        // Start the service.
        Intent playIntent = new Intent(getActivity(), PodcastService.class);
        playIntent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), playIntent);

        // Update UI if already playing.
        if (BrandedApplication.getContext().isPlaying()) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        }
    }

    /**
     * Only sends the stop action; the callers or later state broadcasts update the icon.
     */
    private void stopPodcastService() {
        // Pause the service.
        Intent pauseIntent = new Intent(getActivity(), PodcastService.class);
        pauseIntent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), pauseIntent);
    }

    private void onStateChanged(int state) {
        // The states are the player's, as the service broadcasts them.
        if (state == Player.STATE_ENDED) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_play);
        } else if (state == Player.STATE_BUFFERING) {
            // The buffering dialog made in onCreateView shows. Each of the other states dismisses it.
            if (progress != null) {
                progress.setMessage("Buffering...");
                progress.show();
            }
            // The pause icon is shown while buffering, because playback is in progress.
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        } else if (state == Player.STATE_READY) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // Ready happens both when paused and when playing, so the icon follows the player's
            // playWhenReady flag.
            if (BrandedApplication.getContext().getmPlayer() != null && BrandedApplication.getContext().getmPlayer().getPlayWhenReady()) {
                playPauseButton.setImageResource(R.drawable.podcast_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.podcast_play);
            }
            // Metadata is refreshed on ready so the views pick up a newly selected podcast.
            refreshMetaData();
        } else if (state == Player.STATE_IDLE) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }
    }

    /**
     * Entry point for progress broadcasts: the fraction drives both bars, and duration and time
     * drive the labels.
     */
    private void onProgressChanged(double fraction, double duration, double currentTime) {
        updateProgress(fraction);
        updateDurationAndCurrentTime(duration, currentTime);
    }

    private void updateProgress(double fraction) {
        if (progressBar != null) {
            // The progress bar takes a percentage and the seek bar takes thousandths; a fraction
            // of 0.237 gives 24 and 237.
            progressBar.setProgress((int) Math.round(100.0 * fraction));
        }

        if (progressSeekBar != null) {
            // Seek bar ranges from 0 to 1000.
            progressSeekBar.setProgress((int) Math.round(fraction * 1000));
        }
    }

    private void updateDurationAndCurrentTime(double duration, double currentTime) {
        if (durationTextView != null) {
            // This label shows remaining time: a duration of 300 with a current time of 120
            // formats 180.
            durationTextView.setText(Utility.formatTime(duration - currentTime));
        }

        if (currentTimeTextView != null) {
            currentTimeTextView.setText(Utility.formatTime(currentTime));
        }
    }

    /**
     * Leaves the views unchanged when no podcast is selected.
     */
    private void refreshMetaData() {
        // Check if selectedPodcast has been set.
        if (BrandedApplication.getContext().getSelectedPodcast() != null) {
            GenericPodcast selectedPodcast = BrandedApplication.getContext().getSelectedPodcast();
            // The station image stands in while loading, for an empty URL and on failure; RGB_565
            // uses 2 bytes per pixel instead of 4, and images are cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.station_image)
                    .showImageForEmptyUri(R.drawable.station_image)
                    .showImageOnFail(R.drawable.station_image)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .build();

            ImageLoader.getInstance().displayImage(
                    selectedPodcast.getImageURL(), podcastImageView, options
            );

            if (dateTextView != null) {
                // The date is formatted by PodcastService and then upper-cased for display.
                dateTextView.setText(PodcastService.getPodcastFormattedDate(
                        selectedPodcast.getDate()).toUpperCase());
            }
            titleTextView.setText(selectedPodcast.getTitle());
            if(showTextView != null){
                showTextView.setText(selectedPodcast.getShow());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in onAttach.
        realm.close();
    }
}
