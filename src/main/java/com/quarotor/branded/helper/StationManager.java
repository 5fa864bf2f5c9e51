/*
 * Builds Android Auto's browse levels from stored Station rows and remembers which station's
 * stream to play. The market and genre levels collect distinct names into browsable items. A
 * chosen name comes back as the parentId for the station level, and a chosen station's id comes
 * back to saveStreamUrl, which copies its stream URL into shared preferences for getStreamUrl to
 * read. Each generate method ends by sending its list to the browser result.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The Radiopup build's stations: Android Auto's markets, genres and station lists, and the stream URL
 * of the chosen station.
 */
public class StationManager {

    /**
     * Preference key in the "stations" file; saveStreamUrl writes it and getStreamUrl reads it.
     */
    private static final String STREAM_URL = "streamUrl";

    public static void generateAndroidAutoMarketItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                      List<MediaBrowserCompat.MediaItem> mediaItems) {
        sendGroupItems(result, mediaItems, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                     List<MediaBrowserCompat.MediaItem> mediaItems) {
        sendGroupItems(result, mediaItems, Station::getGenre);
    }

    /**
     * One browsable item per distinct market or genre, A to Z, its name being its media id.
     */
    private static void sendGroupItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                       List<MediaBrowserCompat.MediaItem> mediaItems, Function<Station, String> group) {
        // Opens its own Realm and closes it before building items, because only the copied name
        // strings are used after that.
        Realm realm = Realm.getDefaultInstance();
        // The case-insensitive TreeSet both sorts the names and merges names that differ only in
        // case: "Rock" and "rock" give one item, titled by whichever station was added first.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Station station : realm.where(Station.class).findAll()) {
            names.add(group.apply(station));
        }
        realm.close();
        for (String name : names) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(name).setTitle(name).build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItems);
    }

    /**
     * The favorite stations for FAVORITES_MEDIA_ID, else the stations of the market or genre named
     * parentId, by name. Each is playable under its station id.
     */
    public static void generateAndroidAutoStationItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
                                                       Realm realm, String parentId,
                                                       List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        List<Station> stations = new ArrayList<>();
        // Favorites are matched by their fixed id. Any other parentId is tried as both a market
        // name and a genre name, and market matches are listed first.
        if (parentId.equals(AndroidAutoService.FAVORITES_MEDIA_ID)) {
            stations.addAll(realm.where(Station.class).equalTo("favorite", true).findAll().sort("name", Sort.ASCENDING));
        } else {
            stations.addAll(realm.where(Station.class).equalTo("market", parentId).findAll().sort("name", Sort.ASCENDING));
            stations.addAll(realm.where(Station.class).equalTo("genre", parentId).findAll().sort("name", Sort.ASCENDING));
        }
        // These Station objects belong to the caller's Realm, so the items are built before that
        // Realm is closed below.
        for (Station station : stations) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(station.getStationId())
                    .setTitle(station.getName())
                    .setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.station_image))
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        // Closes the Realm the caller passed in, so the caller must not use it afterwards.
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * Saves the stream URL of the station with this id, for StreamService to play.
     */
    public static void saveStreamUrl(String stationId) {
        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).equalTo("stationId", stationId).findFirst();
        // An unknown id leaves the previously saved URL in place.
        if (station != null) {
            preferences().edit().putString(STREAM_URL, station.getStreamURL()).apply();
        }
        realm.close();
    }

    /**
     * Null until a station has been saved; StreamService plays nothing in that case.
     */
    public static String getStreamUrl() {
        return preferences().getString(STREAM_URL, null);
    }

    private static SharedPreferences preferences() {
        // Needs BrandedApplication.onCreate to have run, because it reads the static application
        // context.
        return BrandedApplication.getContext().getSharedPreferences("stations", Context.MODE_PRIVATE);
    }
}
