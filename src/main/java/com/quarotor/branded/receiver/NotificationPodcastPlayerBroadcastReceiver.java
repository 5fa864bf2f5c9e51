/*
 * Routes the same lock-screen play and stop broadcasts to PodcastService instead of the stream
 * service, but only while the application holds a selected podcast. With no selection, either
 * broadcast is dropped: the service is not started and nothing is logged. Each handled broadcast
 * logs two analytics events that carry the selected podcast, a generic podcast event and a player
 * event tagged "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.mix96buffalo.BROADCAST_PLAYER_STOP")) {
                // This check guards both the service start and the analytics calls, which take the
                // selected podcast as an argument. The selected podcast is read again for each
                // call and is not cached.
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent myIntent = new Intent(context, PodcastService.class);
                    myIntent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, myIntent);

                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.mix96buffalo.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent myIntent = new Intent(context, PodcastService.class);
                    myIntent.setAction("com.quarotor.mix96buffalo.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, myIntent);

                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
