/*
 * Realm model for a podcast episode, which also serves the player dialog through GenericPodcast.
 * The empty constructor is the one Realm uses to create instances. The full constructor sets every
 * field at once, and only getters follow, so nothing here changes a field afterwards.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A stored podcast episode. podcastURL is the audio that PodcastService plays and the key that the
 * selection and the saved progress use.
 */
public class Podcast extends RealmObject implements GenericPodcast {

    private String podcastId;
    /**
     * Serves as the preference key for the episode's saved progress, and is compared with the URI
     * the player has loaded.
     */
    private String podcastURL;
    private String title;
    private String show;
    private String imageURL;
    private Date date;

    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String title, String show, String imageURL, Date date) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.show = show;
        this.imageURL = imageURL;
        this.date = date;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getShow() {
        return show;
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }

    @Override
    public Date getDate() {
        return date;
    }
}
