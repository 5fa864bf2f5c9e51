package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored station of the Radiopup build, listed under its market and genre and, when favorite, in
 * Favorites. streamURL is what StreamService plays once the station is chosen.
 */
public class Station extends RealmObject {

    private String stationId;
    private String name;
    private String streamURL;
    /**
     * market and genre must be non-null; the group lists compare them case-insensitively.
     */
    private String market;
    private String genre;
    /**
     * Only favorites appear in Android Auto's Favorites folder.
     */
    private boolean favorite;

    /**
     * Realm needs this no-argument constructor to create stored objects.
     */
    public Station() {
    }

    public Station(String stationId, String name, String streamURL, String market, String genre, boolean favorite) {
        this.stationId = stationId;
        this.name = name;
        this.streamURL = streamURL;
        this.market = market;
        this.genre = genre;
        this.favorite = favorite;
    }

    public String getStationId() {
        return stationId;
    }

    public String getName() {
        return name;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }
}
