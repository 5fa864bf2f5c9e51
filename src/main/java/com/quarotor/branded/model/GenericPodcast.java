package com.quarotor.branded.model;

import java.util.Date;

/**
 * What the podcast player dialog shows of a podcast.
 */
public interface GenericPodcast {

    String getImageURL();

    /**
     * getPodcastFormattedDate turns a null date into an empty string.
     */
    Date getDate();

    String getTitle();

    String getShow();
}
