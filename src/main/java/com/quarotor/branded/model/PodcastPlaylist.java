package com.quarotor.branded.model;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A stored playlist: Android Auto lists playlists by title and their podcasts under their id.
 */
public class PodcastPlaylist extends RealmObject {

    private String id;
    private String title;
    /**
     * Initialized so a playlist made here starts with an empty list, not null.
     */
    private RealmList<Podcast> podcasts = new RealmList<>();

    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public RealmList<Podcast> getPodcasts() {
        return podcasts;
    }
}
