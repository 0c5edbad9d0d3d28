package com.norvezo.lib.listings_app_shared.publishers;

import java.util.Date;

/**
 * The publisher's client info, read from its JSON with Gson.
 */
public class PublisherMetadata {

    /**
     * When the publisher last uploaded its listings data.
     */
    private Date timeUploaded;

    public Date getTimeUploaded() {
        return timeUploaded;
    }
}
