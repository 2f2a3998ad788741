package com.dalmevik.pasnl.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.db.CupboardSQLiteOpenHelper;
import com.pixplicity.kandinsky.Kandinsky;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.annotation.Column;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An api ad that is also cached through cupboard; lookups and deletes go by the api id, never by
 * _id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ad {
    protected Long _id; // cupboard dbms id, null if unknown

    /**
     * The api id, kept apart from the cupboard _id. Several rows may share it, since store()
     * inserts whenever _id is null.
     */
    @Column
    @JsonProperty
    protected int id;

    @Column
    @JsonProperty
    protected int categoryId;

    @Column
    @JsonProperty
    protected String title;

    /** URL to an image that should be used as a logo. */
    @Column
    @JsonProperty
    protected String logo;

    @Column
    @JsonProperty
    protected int priority;

    @Column
    @JsonProperty
    protected int titleBlockPosition;

    @Column
    @JsonProperty
    protected int titleLogoPosition;

    @Column
    @JsonProperty
    protected boolean showAtCardOnly;

    /**
     * Transient, so cupboard neither writes nor reads it; ads loaded from the database come back
     * with images null.
     */
    protected transient AdImage[] images;

    @Column
    @JsonProperty
    protected int adViewType;

    @Column
    @JsonProperty
    protected boolean showBelowCard;

    /** Get the id of the ad as specified by the api */
    @SuppressWarnings("UnusedDeclaration") // @JsonProperty
    public int getId() {
        return id;
    }

    /** Set the id of the ad as specified by the api */
    public void setId(int id) {
        this.id = id;
    }

    /** Get the category id. */
    @SuppressWarnings("UnusedDeclaration") // @JsonProperty
    public int getCategoryId() {
        return categoryId;
    }

    /** Set the category id. */
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /** Get the title of the ad */
    @SuppressWarnings("UnusedDeclaration") // @JsonProperty
    public String getTitle() {
        return title;
    }

    /** Set the title of the ad */
    @SuppressWarnings("UnusedDeclaration") // @JsonProperty
    public void setTitle(String title) {
        this.title = title;
    }

    /** Get the url of the ad logo. */
    public String getLogo() {
        return logo;
    }

    /** Set the url of the ad logo. */
    @SuppressWarnings("UnusedDeclaration") // @JsonProperty
    public void setLogo(String logo) {
        this.logo = logo;
    }

    /** Get the priority the ad should get in sorting. Lower is higher priority */
    @SuppressWarnings("UnusedDeclaration") // @JsonProperty
    public int getPriority() {
        return priority;
    }

    /** Set the priority the ad should get in sorting. Lower is higher priority */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @SuppressWarnings("UnusedDeclaration") // @JsonProperty
    public int getTitleBlockPosition() {
        return titleBlockPosition;
    }

    public void setTitleBlockPosition(int titleBlockPosition) {
        this.titleBlockPosition = titleBlockPosition;
    }

    @SuppressWarnings("UnusedDeclaration") // @JsonProperty
    public int getTitleLogoPosition() {
        return titleLogoPosition;
    }

    public void setTitleLogoPosition(int titleLogoPosition) {
        this.titleLogoPosition = titleLogoPosition;
    }

    @SuppressWarnings("UnusedDeclaration")
    public AdImage[] getImages() {
        return images;
    }

    public void setImages(AdImage[] images) {
        this.images = images;
    }

    public int getAdViewType() {
        return adViewType;
    }

    public void setAdViewType(int adViewType) {
        this.adViewType = adViewType;
    }

    public boolean getShowBelowCard() { return showBelowCard; }
    public void setShowBelowCard(boolean showBelowCard) { this.showBelowCard = showBelowCard; }

    /**
     * Store into cupboard. Only fields with the {@link Column} annotation will be saved.
     * @return the uri of the inserted value.
     */
    public Uri store(Context context) {
        // With _id null this inserts a new row; with _id set, it writes to that existing row.
        Uri insertUri = CupboardFactory.cupboard().withContext(context).put(Config.ADS_URI, this);
        Log.i("pasnl", "Ad " + getTitle() + " stored with adViewType: " + getAdViewType() + " at " + insertUri);
        return insertUri;
    }

    /**
     * Returns the number of rows deleted, 0 when no row has this api id.
     */
    public int removeFromDatabase(Context context) {
        DatabaseCompartment compartment;
        int rowsremoved;

        // Runs before the delete, so it happens even when no row matches.
        Kandinsky.with(context).clear(this);
        // Opens the database directly, not through the content URI that store and the queries use.
        CupboardSQLiteOpenHelper helper = new CupboardSQLiteOpenHelper(context);
        try {
            compartment = CupboardFactory.cupboard().withDatabase(helper.getWritableDatabase());
            // Matches on the api id, so every row with that id goes and the count can exceed one.
            rowsremoved = compartment.delete(Ad.class, "id=?", "" + getId());
        } finally {
            helper.close();
        }
        Log.d("pasnl", "Ad deleted: " + rowsremoved);
        return rowsremoved;
    }

    /**
     * Selects by api id, not _id; get() gives the first match, or null when there is none.
     */
    public static Ad getById(Context context, long id) {
        return CupboardFactory.cupboard().withContext(context).query(Config.ALL_ADS_URI, Ad.class).withSelection("id=?", "" + id).get();
    }

    public static QueryResultIterable<Ad> getAll(Context context, String adCategory) {
        // adCategory is compared as text with categoryId. Results sort by priority, then by title,
        // for ties.
        return CupboardFactory.cupboard().withContext(context).query(Config.ALL_ADS_URI, Ad.class).withSelection("categoryId=?", adCategory).orderBy("priority ASC, title ASC").query();
    }

    /** Copies the api provided values of addNew into this ad and stores it.
     * Fields not in addNew are not updated! */
    public void updateWith(Context context, Ad addNew) {
        Log.v("pasnl", "Ad " + getTitle() + " being updated with new api information");

        // id, _id and images are left as they are. Keeping _id makes store() update this row
        // rather than add another.
        categoryId = addNew.categoryId;
        title = addNew.title;
        logo = addNew.logo;
        priority = addNew.priority;
        titleBlockPosition = addNew.titleBlockPosition;
        titleLogoPosition = addNew.titleLogoPosition;
        showAtCardOnly = addNew.showAtCardOnly;
        adViewType = addNew.adViewType;
        showBelowCard = addNew.showBelowCard;

        store(context);
    }
}
