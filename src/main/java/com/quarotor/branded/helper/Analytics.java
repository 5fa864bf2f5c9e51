/*
 * Sends player and podcast events to Firebase Analytics, building a Bundle of string parameters
 * for each call. Events are logged under a fixed name, except player events, which use their enum
 * name in lower case. One lazily created instance is shared. The Context given to getInstance is
 * not kept, so each tracking call passes its own.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

import java.util.Locale;

/**
 * Logs the players' events to Firebase Analytics, one event a call.
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    /**
     * Synchronized so two threads cannot both see null and create separate instances.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String playlist, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        params.putString("playlist", playlist);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast,
                                                Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        // AUDIO_PAUSE is logged as "audio_pause"; Locale.US keeps the lower-casing the same
        // whatever the device language.
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(Locale.US), params);
    }

    /**
     * Title and show parameters common to both podcast events; the podcast is dereferenced, so it
     * must be non-null.
     */
    private static Bundle podcastParams(GenericPodcast podcast) {
        Bundle params = new Bundle();
        params.putString("title", podcast.getTitle());
        params.putString("show", podcast.getShow());
        return params;
    }
}
