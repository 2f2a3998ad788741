package com.dalmevik.pasnl.api;

import android.content.Context;
import android.net.Uri;

import com.dalmevik.pasnl.Config;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.annotation.Column;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One image of an api ad, cached through cupboard; rows belong to their ad by adId and are shown in
 * image_index order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdImage {
    protected Long _id; // cupboard dbms id, null if unknown

    /** The api id of the ad this image belongs to. */
    @Column
    @JsonProperty
    protected int adId;

    @Column
    @JsonProperty
    protected int image_index;

    /** URL of the image. */
    @Column
    @JsonProperty
    protected String url;

    /** Click-through URL; empty when the image links nowhere. */
    @Column
    @JsonProperty
    protected String link;

    /** HTML shown with the image. */
    @Column
    @JsonProperty
    protected String description;

    @Column
    @JsonProperty
    protected String footer;

    /** 1 is a half-width tile. */
    @Column
    @JsonProperty
    protected int tileShape;

    public String getUrl() {
        return url;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getFooter() {
        return footer;
    }

    public int getTileShape() {
        return tileShape;
    }

    /**
     * Store into cupboard.
     * @return the uri of the inserted value.
     */
    public Uri store(Context context) {
        return CupboardFactory.cupboard().withContext(context).put(Config.ADIMAGES_URI, this);
    }
}
