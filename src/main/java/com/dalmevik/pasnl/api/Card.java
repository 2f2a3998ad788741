/*
 * Models a stored customer card that is filled from API JSON through its @JsonProperty setters,
 * kept in SQLite through Cupboard, and completed from the matching CardIdea, which is looked up by
 * categoryId whenever a value is missing. The field arrays live in memory as transient arrays and
 * are persisted as serialized byte arrays. getFields and getOverviewfields deserialize them
 * lazily, and preStore serializes them again before every store. Status, card-type and balance
 * strings are turned into flags and numbers here. Per-card side data such as tokens and
 * last-update times sits in SharedPreferences, and the refresh methods pass work to CardService_
 * through intents.
 */
package com.dalmevik.pasnl.api;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.db.CupboardSQLiteOpenHelper;
import com.dalmevik.pasnl.scanner.Barcode;
import com.dalmevik.pasnl.services.CardService_;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.enums.OnConflict;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Each instance is both a JSON response body, through the inherited success flag that toString
 * prints, and a database row through its Cupboard columns.
 */
public class Card extends SuccessResponse {
    /**
     * Values for backupStatus; setBackedUp accepts any int, so nothing in this class limits the
     * column to these five.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_BACKUP_SCHEDULED = 1;
    public static final int STATUS_BACKUP_CLOUD = 2;
    public static final int STATUS_DOWNLOADED = 3;
    public static final int STATUS_DOWNLOADED_TOTAL = 4;
    public static final String FIELD_IS_FAV = "isFav";
    public static final String FIELD_CATEGORY_NAME = "categoryName";
    public static final String FIELD_IS_ACTIVE = "isActive";
    public static final String FIELD_IS_DIRTY = "isDirty";
    public static final String FIELD_LAST_USED = "last_used";
    public static final String FIELD_BACKUP_STATUS = "backup_status";
    public static final String EDIT_MODE = "edit_mode";
    
    /**
     * Intent extra keys; create also reads the literal keys "id", "name", "logo", "fields" and
     * "field_values".
     */
    public static final String EXTRA_ID = "_idCard";
    public static final String EXTRA_CATEGORY_ID = "category_id";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_BARCODE = "barcode";
    public static final String EXTRA_IMAGE = "image_path";
    public static final String EXTRA_BARCODE_TYPE = "barcode_type";
    
    /*
     * database
     */
    protected Long _id;
    /**
     * Filled from the JSON "logo" property; preStore and setLogoUri collapse "//modules" to
     * "/modules" in it.
     */
    @JsonProperty("logo")
    protected String logoUri;
    /*
     * API
     */
    @JsonProperty
    protected long accountVerifiedId;
    @JsonProperty
    protected String beveiligdinfo;
    /*
     * state
     */
    @JsonProperty
    protected int baseCardId;
    @Column
    protected int categoryId;
    @Column(FIELD_CATEGORY_NAME)
    @JsonProperty
    protected String categoryName;
    /**
     * Unique with REPLACE on conflict, so storing a second card with the same membership replaces
     * the existing row instead of failing.
     */
    @Column(onConflict = OnConflict.REPLACE, unique = true)
    @JsonProperty
    protected String membership;
    @JsonProperty
    protected String  website;
    @Column(FIELD_IS_FAV)
    protected boolean isFav = false;
    @JsonProperty("image")
    private String imageUrl;
    
    /**
     * Transient keeps the array out of the table; its content is persisted through fieldsBA, which
     * preStore writes and getFields reads back.
     */
    protected transient Field[] fields;
    
    protected String barcode;
    protected String barcodeType;
    protected String barcodeUri;
    protected String status;
    protected boolean hasTransactions;
    @JsonProperty
    protected String luid;
    @JsonProperty
    protected String message;
    /**
     * For unclassified cards hasBarcode recomputes this flag on every call; for other cards it
     * keeps whatever a setter or the card idea put there.
     */
    protected boolean isBarcodeSideVisible;
    @JsonProperty
    protected String cardType;
    
    
    /** The preferred label to show on the GUI */
    @JsonProperty
    protected String label;
    
    @JsonProperty
    protected String redeemMethod;
    
    protected Date modifiedDatetime;
    
    @JsonProperty
    protected String enrichProfileType;
    
    protected String createdDatetime;
    
    /**
     * Defaults to true, so a card counts as unprotected until setProtected, the JSON flag or the
     * card idea clears it.
     */
    protected boolean omitValidation = true;
    
    /**
     * Epoch milliseconds written by updateLastUsed; 0 means the card was never used.
     */
    @Column(FIELD_LAST_USED)
    protected long last_used = 0;
    /**
     * Row visibility column filtered by getAllCards; it is unrelated to the status-based
     * isActive() method.
     */
    @Column(FIELD_IS_ACTIVE)
    public boolean isActive = true;
    
    @Column(FIELD_IS_DIRTY)
    public boolean isDirty;
    
    /**
     * Package-private column read by canEdit, which ignores it for unclassified cards.
     */
    @Column
    boolean isDeleted = false;
    @Column(FIELD_BACKUP_STATUS)
    protected int backupStatus = STATUS_NONE;
    
    @JsonProperty
    protected String stampCardAppliedUrl;
    @JsonProperty
    protected String stampCardInactiveUrl;
    @JsonProperty
    protected String termsAndConditionsUrl;
    
    
    @JsonProperty
    public void setCategoryId(String newCategoryId) {
        // Integer.parseInt throws NumberFormatException on null or non-numeric text, so a bad
        // category id in the JSON fails deserialization.
        this.categoryId = Integer.parseInt(newCategoryId);
    }
    
    public int getCategoryId() {
        return categoryId;
    }
    
    public String getCategoryIdAsString() {
		return String.valueOf(getCategoryId());
	}
    
    public Card setId(Long id) {
        this._id = id;
        return this;
    }
    
    public Long getId() {
        return _id;
    }

    public Card setFavorite(boolean value) {
        isFav = value;
        return this;
    }
    
    public long getAccountVerifiedId() {
        return accountVerifiedId;
    }
    
    public Card setAccountVerifiedId(long value) {
        this.accountVerifiedId = value;
        return this;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public void setDeleted(boolean value) {
        isDeleted = value;
    }
    
    public boolean isDeleted() {
        return isDeleted;
    }
    
    public int getBackupStatus() {
        return backupStatus;
    }
    
    public Card setBackedUp(int status) {
        backupStatus = status;
        return this;
    }
    
    @JsonProperty
    protected void setName(String name) {
        categoryName = name;
    }
    
    public String getTitle() {
        return categoryName;
    }
    
    public String getCategoryName() {
        return categoryName;
    }
    
    /**
     * Only the exact string "1" sets the flag; "true", "01" or null all give false.
     */
    public void setIsDirty(String value) {
        isDirty = "1".equals(value);
    }
    
    @JsonProperty
    protected void setIsBarcodeSideVisible(String value) {
        isBarcodeSideVisible = "1".equals(value);
    }
    
    
    /**
     * Check if the barcode side is visible
     * For unclassified cards this depends on a known barcode
     * 
     * @return has barcode side
     */
    public boolean hasBarcode() {
        // Changes state as well as reading it: an unclassified card (categoryId <= 0) becomes
        // visible when it has a barcode or a barcode field, and an empty type is replaced by the
        // configured default format.
        if (isUnclassified()) {
            isBarcodeSideVisible = false;
            if (!TextUtils.isEmpty(barcode) || getBarcodeFromFields() != null) {
                isBarcodeSideVisible = true;
            }
            if (barcodeType == null || barcodeType.equals("")) {
                barcodeType = Config.DEFAULT_UNCLASSIFIED_BARCODE_FORMAT.toString();
            }
        }
        return isBarcodeSideVisible;
    }

    public Card setBarcodeTypeFromCardIdea(final Context context) {
        // Fills only an empty type, and only for classified cards; when no idea matches the
        // category the card is returned unchanged.
        if ((barcodeType == null || barcodeType.equals("")) && !isUnclassified()) {
            CardIdea cardIdea = CardIdea.getCardIdea(context, categoryId);
            if (cardIdea == null) {
                return this;
            }
            barcodeType = cardIdea.getBarcodeType();
        }
        
        return this;
    }
    
    @JsonProperty
    public void setBarcodeType(String type) {
        barcodeType = type;
    }
    
    public String getBarcodeType() {
        // Never returns null, so callers can compare without a null check.
        return barcodeType == null ? "" : barcodeType;
    }
    
    public String getBarcodePath() {
        return barcodeUri;
    }
    
    public Card setBarcodePath(String value) {
        barcodeUri = value;
        return this;
    }
    
    public Barcode getBarcode() {
        // Caches the value taken from the fields; if there is none it stays null and the Barcode
        // is built with a null code.
        if (barcode == null) {
            barcode = getBarcodeFromFields();
        }
        Barcode obarcode;
        obarcode = new Barcode(barcode, barcodeType, getBarcodeDisplayFromFields());
        obarcode.setImagePath(barcodeUri);
        return obarcode;
    }
    
    /**
     * Get the barcode value from the scan fields
     * 
     * @return barcode or null
     */
    public String getBarcodeFromFields() {
        // Loads fields from fieldsBA first. It takes the first non-null field named exactly
        // "barcode", active or not, unlike getFieldValue, which ignores case and needs isActive.
        getFields();
        if (fields == null)
            return null;
        for (Field field : fields) {
        	if (field == null) {
        		continue;
        	}
            if ("barcode".equals(field.name))
                return field.value;
        }
        return null;
    }
    
    /**
     * Prefers a "barcodedisplay" field as the human-readable form and falls back to the raw
     * barcode field value.
     */
    public String getBarcodeDisplayFromFields() {
        getFields();
        if (fields == null)
            return null;
        
        for (Field field : fields) {
        	if (field == null) {
        		continue;
        	}
        	if ("barcodedisplay".equals(field.name)) {
        		return field.value;
        	}
        }
        return getBarcodeFromFields();
    }
	
    /**
     * Copy barcode and barcode type from another card
     * @param card original card
     */
    public void setBarcode(Card card) {
    	// Copies only value and type; the barcode-side visibility of this card is left as it was.
    	barcode = card.barcode;
    	barcodeType = card.barcodeType;
    }
    
    /*
     * Set the barcode, take visibility and type from the card idea
     */
    public void setBarcode(Context context, String newBarcode) {
        // The barcode is set even when no idea is found, and in that case visibility and type stay
        // as they were.
        CardIdea cardIdea = CardIdea.getCardIdea(context, categoryId);
        this.barcode = newBarcode;
        
        if (cardIdea != null) {
            // The idea stores visibility as an int, and any positive value counts as visible.
            this.isBarcodeSideVisible = cardIdea.isBarcodeSideVisible > 0;
            this.barcodeType = cardIdea.barcodeType;
        }
    }
    
    @JsonIgnore
    public void setBarcode(String newBarcode) {
        // A null argument is ignored, so the existing barcode survives; @JsonIgnore keeps Jackson
        // away from this overload.
        if (newBarcode == null)
            return;
        
        barcode = newBarcode;
        if (isUnclassified()) {
            isBarcodeSideVisible = true;
        }
    }
    
    public void setBarcodeFromFields() {
        // Uses getFieldValue, so the match ignores case and only an active field counts; without
        // one the current barcode stays.
        String newValue = getFieldValue("barcode");
        if (newValue != null)
            barcode = newValue;
    }

    @JsonProperty
	public void setCreatedDatetime(String createdDatetime) {
		// A null argument keeps the previous value.
		if (createdDatetime != null)
			this.createdDatetime = createdDatetime;
	}
	
	public String getCreatedDateTime() {
        return createdDatetime;
    }
    
    @JsonProperty
    public void setModifiedDatetime(String datetime) throws ParseException {
        // Parsing is delegated to PasNL.parseDate, and a ParseException goes back to the caller,
        // which for JSON input is the deserializer.
        modifiedDatetime = PasNL.parseDate(datetime);
    }
    
    public Date getModifiedDateTime() {
        return modifiedDatetime;
    }
    
    /**
     * Sets the baseline that needsToUpdate compares against: the idea's modification date for
     * classified cards (unchanged if the idea is missing) and the current time for unclassified
     * ones.
     */
    public Card updateModifiedDateTime(Context context) {
        if(!isUnclassified())
        {
            // The card-idea row is looked up by _ID equal to this card's categoryId.
            CardIdea cardIdea = cupboard().withContext(context).query(Config.ALL_CARD_IDEAS_URI, CardIdea.class).withSelection(BaseColumns._ID + "=?", String.valueOf(this.categoryId)).get();
            
            if(cardIdea != null)
            modifiedDatetime = cardIdea.getDateModified();
        }
        else
        {
            modifiedDatetime = new Date();
        }
        return this;
    }
    
    /**
     * Check if the card idea was modified after this card
     */
    public boolean needsToUpdate(Context context) {
        if(!isUnclassified())
        {
            CardIdea cardIdea = cupboard().withContext(context).query(Config.ALL_CARD_IDEAS_URI, CardIdea.class).withSelection(BaseColumns._ID + "=?", String.valueOf(this.categoryId)).get();
            
            // Only a strictly later idea date counts; equal times, a missing idea or a missing
            // card date all give false.
            return cardIdea != null && modifiedDatetime != null
                    && cardIdea.getDateModified().getTime() > modifiedDatetime.getTime();
        }
        return false;
    }
    
    @JsonProperty
    protected void setOmitValidation(String value) {
        omitValidation = "1".equals(value);
    }
    
    public boolean isProtected() {
        return !omitValidation;
    }
    
    public String getStampCardAppliedUrl() {
    	// An empty URL is turned into null so callers only need a null check.
    	if(stampCardAppliedUrl != null && stampCardAppliedUrl.equals("")) {
    		return null;
    	}
    	else {
    		return stampCardAppliedUrl;
    	}
    }
    
    public String getStampCardInactiveUrl() {
    	if(stampCardInactiveUrl != null && stampCardInactiveUrl.equals("")) {
    		return null;
    	}
    	else {
    		return stampCardInactiveUrl;
    	}
    }
    
    protected String getCardType() {
    	return cardType == null ? "" : cardType;
    }
    
    @JsonProperty
    protected void setHasTransactions(String value) {
        hasTransactions = "1".equals(value);
    }
    
    public boolean hasTransactions() {
        return hasTransactions;
    }
    
    @JsonProperty
    public void setStatus(String status) {
        // A null status is stored as "" so the status predicates never meet null.
        this.status = status == null ? "" : status;
    }
    
    public String getStatus() {
        return status == null ? "" : status;
    }
    
    /**
     * Check if status is valid
     * @return is valid
     */
    public boolean isActive() {
        // A card is active unless its status is expired, invalid or blocked, ignoring case; an
        // empty or unknown status counts as active.
        return !(isExpired() || isInvalid() || isBlocked());
    }
    
    public boolean isExpired() {
        return getStatus().equalsIgnoreCase("expired");
    }
    
    public boolean isInvalid() {
        return getStatus().equalsIgnoreCase("invalid");
    }
    
    public boolean isBlocked() {
        return getStatus().equalsIgnoreCase("blocked");
    }
    
    @JsonProperty
    public void setType(String type) {
        // Writes the type field declared further down, turning null into "".
        this.type = type == null ? "" : type;
    }
    
    public boolean isPartial() {
        // Only the exact value "partial" counts; "Partial" or "" give false.
        if (type != null) {
            return type.equals("partial");
        } else {
            return false;
        }
    }
    
    public void setIsPartial(boolean value) {
        // False writes "full", which isPartial then reads as not partial.
        type = value ? "partial" : "full";
    }
    
    public boolean hasBalance() {
        // Only a loyalty card or either kind of stamp card, judged by cardType, has a balance to
        // show.
        return isLoyaltyCard() || usesStamps();
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    @JsonProperty
    public void setCurrentBalance(String currentBalance) {
        this.currentBalance = currentBalance;
    }
    
    @JsonProperty
    public void setTotalBalance(String totalBalance) {
        this.totalBalance = totalBalance;
    }
    
    @JsonProperty
    public void setMaxBalance(String maxBalance) {
        this.maxBalance = maxBalance;
    }
    
    /**
     * An empty string counts as no balance, just like null.
     */
    public boolean hasCurrentBalance() {
        return currentBalance != null && currentBalance.length() > 0;
    }
    
    public String getMaxBalance() {
		return maxBalance;
	}
    
    /**
     * Parses as a float and then truncates toward zero: "12.9" gives 12 and "-1.5" gives -1. Null
     * or unparsable text gives 0.
     */
    public int getMaxBalanceAsInteger() {
		int maxBal = 0;
		try {
			if(maxBalance != null)
				maxBal = (int)Float.parseFloat(getMaxBalance());
		} catch (Exception e) {
			maxBal = 0;
		}
		return maxBal;
    }

    public String getCurrentBalance() {
        return currentBalance;
    }
    
	/**
	 * Null or unparsable text gives 0 rather than an exception.
	 */
	public float getCurrentBalanceAsFloat() {
		float curBal = 0;
		try {
			if(currentBalance != null)
				curBal = Float.parseFloat(currentBalance);
		} catch (Exception e) {
			curBal = 0;
		}
		return curBal;	
		
	}
	
	public int getCurrentBalanceAsInteger() {
		int curBal = 0;
		try {
			if(currentBalance != null)
				curBal = (int)Float.parseFloat(currentBalance);
		} catch (Exception e) {
			curBal = 0;
		}
		return curBal;
	}
	
	public int getTotalBalanceAsInteger() {
		int toBal = 0;
		try {
			if(totalBalance != null)
				toBal = (int)Float.parseFloat(totalBalance);
		} catch (Exception e) {
			toBal = 0;
		}
		return toBal;
    }
	
	public int getNumberOfFullStampCards() {
		// Both values are truncated first: a max of "10" and a current of "3.5" give 10 - 3 = 7.
		return getMaxBalanceAsInteger()-getCurrentBalanceAsInteger();
	}

    public String getCurrentBalanceString() {
        String balance = getCurrentBalance();
        
        try {
            // For full stamp cards only the remainder within the current card is shown: a current
            // of 23 and a max of 10 give "3.0".
            if (isFullStampCard()) {
                balance = "" + (getCurrentBalanceAsFloat() % getMaxBalanceAsInteger());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (balance == null)
            return null;
        
        // getBalanceType never returns null. An empty or "points" type, ignoring case, truncates
        // the value, so "3.0" becomes "3". This parse sits outside the try, so non-numeric text
        // throws NumberFormatException.
        if (getBalanceType() == null || getBalanceType().equalsIgnoreCase("points") || getBalanceType().equals("")) {
            balance = "" + (int)Float.parseFloat(balance);
        }
        
        // The singular string is used only when the text is exactly "1".
        int stringId = (balance.equals("1")) ? R.string.card_balance_point : R.string.card_balance_points; 
        // if balance type equals points print casted float value in without decimals
        if (getBalanceType() == null || getBalanceType().equalsIgnoreCase("") || getBalanceType().equals("points"))
            return balance+" "+PasNL.getPasNL().getString(stringId);

        // else add a euro sign and print the float value with two decimals
        DecimalFormat formatter = new DecimalFormat();
        // The money form always has two decimals, and DecimalFormat follows the default locale, so
        // 12.5 can print as €12,50.
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        return "\u20AC" + formatter.format(Float.parseFloat(balance));
    }
    
    @JsonProperty
    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }
    
    public String getBalanceType() {
        // Never returns null, so the equality checks in getCurrentBalanceString do not have to
        // guard against it.
        return balanceType == null ? "" : balanceType;
    }
    
    /**
     * Fills the type lazily: the idea's value if it has one, else "0" for loyalty cards and "1"
     * otherwise. The result is cached and stored, so the first call on a card writes to the
     * database.
     */
    public String getEnrichProfileType(Context context) {
    	if(enrichProfileType == null || enrichProfileType.equals("")) {
    		CardIdea cardIdea = CardIdea.getCardIdea(context, getCategoryId());
    		String type = "0";
    		if(cardIdea != null && cardIdea.hasEnrichProfileType()) {
    			type = cardIdea.getEnrichProfileType();
    		}
    		else
    			type = isLoyaltyCard() ? "0" : "1";
    		enrichProfileType = type;
    		store(context);
    	}
    	return enrichProfileType;
    }
    
    /**
     * "0" means enrich, "1" means earn points and "2" means earn coupon; null matches none of the
     * three.
     */
    public boolean profileTypeIsEnrich() {
    	if(enrichProfileType == null)
    		return false;
    	return enrichProfileType.equals("0");
    }
    
    public boolean profileTypeIsEarnPoints() {
    	if(enrichProfileType == null)
    		return false;
    	return enrichProfileType.equals("1");
    }
    
    public boolean profileTypeIsEarnCoupon() {
    	if(enrichProfileType == null)
    		return false;
    	return enrichProfileType.equals("2");
    }
    
    /**
     * Calls getEnrichProfileType first so the predicates read a filled value; "0" and any unknown
     * code both map to the short extra message.
     */
    public int getProfileTypeTextId(Context context) {
    	getEnrichProfileType(context);
    	int textId;
    	if(profileTypeIsEarnPoints()) {
    		textId = R.string.stamp_card_earn_stamps;
    	} else if(profileTypeIsEarnCoupon()) {
    		textId = R.string.card_partial_message_coupon;
    	} else {
    		textId = R.string.card_partial_message_short_extra;
    	}
    	return textId;
    }
    
    /**
     * Raw balance strings from the API, read by the balance methods above; they are kept as text
     * and parsed on every use.
     */
    protected String balanceType;
    protected String totalBalance;
    protected String maxBalance;
    protected String currentBalance;
	protected String type;
    
    /**
     * Each JSON setter of this kind appends one Field to the array. getFields runs first so a
     * serialized array is loaded and extended, not overwritten. With two existing fields the owner
     * name lands at fields[2] with index 2, so the JSON order decides the indices.
     */
    @JsonProperty
    protected void setOwnername(String ownername) {
    	getFields();
    	if (fields == null || fields.length == 0)
    		fields = new Field[1];
    	else {
    		Field[] newFields = new Field[fields.length + 1];
    		System.arraycopy(fields, 0, newFields, 0, fields.length);
    		fields = newFields;
    	}

        fields[fields.length - 1] = new Field("", fields.length - 1, "ownername", ownername, "default", false);
    }

    /**
     * Same append pattern as setOwnername, storing the value under the name "dateOfExpiration".
     */
    @JsonProperty
    protected void setDateOfExpiration(String expiration_date) {
    	getFields();
    	if (fields == null || fields.length == 0)
    		fields = new Field[1];
    	else {
    		Field[] newFields = new Field[fields.length + 1];
    		System.arraycopy(fields, 0, newFields, 0, fields.length);
    		fields = newFields;
    	}

        fields[fields.length - 1] = new Field("", fields.length - 1, "dateOfExpiration", expiration_date, "default", false);
    }

    /**
     * Same append pattern, storing the value under the name "field3".
     */
    @JsonProperty
    protected void setField3(String field) {
    	getFields();
    	if (fields == null || fields.length == 0)
    		fields = new Field[1];
    	else {
    		Field[] newFields = new Field[fields.length + 1];
    		System.arraycopy(fields, 0, newFields, 0, fields.length);
    		fields = newFields;
    	}

        fields[fields.length - 1] = new Field("", fields.length - 1, "field3", field, "default", false);
    }

    /**
     * Same append pattern, storing the value under the name "field4".
     */
    @JsonProperty
    protected void setField4(String field) {
    	getFields();
    	if (fields == null || fields.length == 0)
    		fields = new Field[1];
    	else {
    		Field[] newFields = new Field[fields.length + 1];
    		System.arraycopy(fields, 0, newFields, 0, fields.length);
    		fields = newFields;
    	}

        fields[fields.length - 1] = new Field("", fields.length - 1, "field4", field, "default", false);
    }
    
    @JsonProperty
    public void setOverviewfields(Field[] overviewfields) {
    	this.overviewfields = overviewfields;
    }
    
    /**
     * Transient like fields; it is persisted through overviewfieldsBA and used by getMergedFields
     * as the preferred template.
     */
    protected transient Field[] overviewfields;
    protected byte[] overviewfieldsBA;
    
    public Field[] getOverviewfields() {
    	// Deserializes only when the in-memory array is missing or empty. A RuntimeException is
    	// logged and the array is left as it was.
    	if ((overviewfields == null || overviewfields.length == 0) && overviewfieldsBA != null) {
    		try {
    			overviewfields = (Field[])PasNL.deserialize(overviewfieldsBA);
        	} catch (RuntimeException re) {
        		re.printStackTrace();
        	}
    	}
    	return overviewfields;
    }
    
    public boolean hasFields() {
    	// The local array shadows the field but holds the same reference that getFields returned.
    	Field[] fields = getFields();
        return (fields != null && fields.length > 0);
    }
    
    public boolean hasActiveFields(final Context context) {
        Field[] fields = getActiveFields(context);
        return (fields != null && fields.length > 0);
    }
    
    /**
     * The argument must not be null, because the loop dereferences it. Any active "membership"
     * field with a value overwrites the membership column, and the last such field wins.
     */
    public void setFieldsFromArray(Field[] fields) {
        this.fields = fields;
        for (Field f : fields) {
            if (f != null && f.isActive && "membership".equals(f.name) && f.value != null) {
                membership = f.value;
            }
        }
    }
    
	@JsonProperty
	public void setFields(FieldSet fields) {
		// Replaces the whole array, so if Jackson calls this after setOwnername or setField3 the
		// appended fields are lost; the order of JSON properties matters here.
		this.fields = fields.getFields();
	}
	
	protected byte[] fieldsBA;
	
	/**
	 * Chooses a template: overviewfields if non-empty, else the idea's fields, else the card's own
	 * fields unchanged. When the card has no fields and the template came from the idea, the
	 * template is copied in wholesale; otherwise only the activity, caption and index of existing
	 * fields are updated.
	 */
	public Field[] getMergedFields(final Context context) {
        getFields();
        getOverviewfields();
        
        Field[] cardIdeaFields = overviewfields;
        boolean getFieldsSuccessful = (cardIdeaFields != null && cardIdeaFields.length > 0);
        CardIdea cardIdea = null;
        if (!getFieldsSuccessful) {
            cardIdea = CardIdea.getCardIdea(context, categoryId);
            if (cardIdea == null) {
                return fields != null ? fields : null;
            }
            
            cardIdeaFields = cardIdea.getAllFields();
        }
        
        // When overviewfields is null the idea was fetched above and is non-null, so
        // hasTotalBarcode is only reached with a real idea.
        if (overviewfields != null || cardIdeaFields == null || cardIdea.hasTotalBarcode() || fields != null) {
            if (cardIdeaFields == null || fields == null)
                return fields;
            storeFields(context, cardIdeaFields);
        } else {
            // Copy all card-idea fields to user card.
            if (cardIdeaFields.length > 0) {
                // The first template field receives the card's barcode whatever its name.
                cardIdeaFields[0].value = barcode;
                this.fields = cardIdeaFields;
                // The card is stored here and again inside storeFields.
                store(context);
                storeFields(context, cardIdeaFields);
            }
        }
		
		return fields;
	}
	
	/**
	 * fields must be non-null. Each card field takes isActive, caption and index from the first
	 * template field whose name matches ignoring case.
	 */
	public void storeFields(final Context context, Field[] cardIdeaFields) {
        // Store new fields in card.
        for (Field currentField : fields) {
            boolean activeFound = false;
            for (Field mergeField : cardIdeaFields) {
                // && binds tighter than ||, so the test reads: current is null, or the names match
                // and the template field has no activation-code, password or username protection.
                // A protected template field never matches, so the card field with that name is
                // set inactive below.
                if (currentField == null ||
                        mergeField.name.equalsIgnoreCase(currentField.name) &&
                        !mergeField.isProtectedWithActivationCode() &&
                        !mergeField.isProtectedWithPassword() &&
                        !mergeField.isProtectedWithUsername()) {
                    activeFound = true;
                    if (currentField == null) {
                        currentField = new Field();
                    }
                    currentField.isActive = mergeField.isActive;
                    currentField.caption = mergeField.caption;
                    currentField.index = mergeField.index;
                    break;
                }
            }
            if (!activeFound && currentField != null) {
                currentField.isActive = false;
            }
        }
        
        store(context);
	}
	
	/**
	 * Deserializes from fieldsBA only when the in-memory array is missing or empty; a
	 * RuntimeException is logged and null or the empty array is returned.
	 */
	public Field[] getFields() {
		if ((fields == null || fields.length == 0) && fieldsBA != null) {
        	try {
        		fields = (Field[])PasNL.deserialize(fieldsBA);
        	} catch (RuntimeException re) {
        		re.printStackTrace();
        	}
		}
		return fields;
	}
	
	/**
	 * Only the first non-null field decides: the method returns true if that field lacks a caption
	 * according to Field.hasCaption, and false when the array is null or holds only nulls.
	 */
	private boolean hasEmptyCaptions() {
	    if (fields != null) {
	        for (Field f : fields) {
	            if (f != null)
	                return !f.hasCaption();
	        }
	    }
	    return false;
	}
	
	/**
	 * Returns null only when there are no fields, and an empty array when none pass the filter. A
	 * missing caption on the first field triggers getMergedFields, which can write the card to the
	 * database.
	 */
	public Field[] getActiveFields(final Context context) {
        getFields();
        if(fields == null)
            return null;
        
        if(hasEmptyCaptions())
        {
            getMergedFields(context);
        }
	    
	    ArrayList<Field> activeFields = new ArrayList<Field>();
        for (Field field : fields) {
        	if (field == null) {
        		continue;
        	}
            // Together with the checks below, a field passes only if it is active, has a non-null
            // caption and name, and neither equals "activationcode" ignoring case.
            if (field.isActive && ((field.caption != null || field.value != null || ("barcode".equals(field.name) && !"Barcode".equals(field.caption))))) {
                if (field.caption == null || field.name == null) {
                    continue;
                }
                if (field.caption.equalsIgnoreCase("activationcode") || field.name.equalsIgnoreCase("activationcode")) {
                    continue;
                }
                activeFields.add(field);
            }
        }
        
        return activeFields.toArray(new Field[0]);
    }
    
    /**
     * Builds a new card that is not yet saved from a card-picker intent and copies the idea's
     * settings when the category is known. Fields follow the idea's layout, one slot per idea
     * field, with values matched from the intent's label and value arrays. Without an idea there
     * is one field per intent label.
     */
    public static Card create(final Context context, final Intent cardIntent, String membership, boolean isDirty) {
        Card card = new Card();
        card.accountVerifiedId = 0;
        card.beveiligdinfo = "";

        // A missing "id" extra gives -1, and Math.max turns it into 0, which isUnclassified treats
        // as unclassified.
        card.categoryId = (int) Math.max(0, cardIntent.getLongExtra("id", -1));
        card.categoryName = cardIntent.getStringExtra("name");
        card.isBarcodeSideVisible = false;
        // Stores the negation of the argument: passing true gives isDirty false, and only such
        // cards appear in getAllCardsSorted, which filters on isDirty=0.
        card.isDirty = !isDirty;
                
        // Logo source order: the image_path extra, then the "logo" extra, then "".
        card.logoUri = cardIntent.hasExtra(EXTRA_IMAGE) ? 
                cardIntent.getStringExtra(EXTRA_IMAGE) : 
                    cardIntent.hasExtra("logo") ? cardIntent.getStringExtra("logo") : "";
        
        card.luid = "default";
        // Without a given membership a random UUID is used, which isGUID recognises by its 36
        // characters and hyphens.
        card.membership = membership != null ? membership : UUID.randomUUID().toString();
        card.message = "";
        card.modifiedDatetime = Calendar.getInstance().getTime();
        card.omitValidation = true;

        Field[] allFields = null;
        
        // get card idea
        CardIdea cardIdea = CardIdea.getCardIdea(context, card.categoryId);
        
        if (cardIdea != null) {
            allFields = cardIdea.getAllFields();
        }
        
        if (cardIdea != null) {
            card.website = cardIdea.getWebsite();
            card.hasTransactions = cardIdea.hasCardTransaction();
            card.omitValidation = cardIdea.getOmitValidation() == 1;
            card.cardType = cardIdea.cardType;
            card.termsAndConditionsUrl = cardIdea.termsAndConditionsUrl;
            card.stampCardAppliedUrl = cardIdea.stampCardAppliedUrl;
            card.stampCardInactiveUrl = cardIdea.stampCardInactiveUrl;
            card.redeemMethod = cardIdea.redeemMethod;
            card.baseCardId = cardIdea.baseCardId;
            card.label = cardIdea.defaultLabel;
        }
        
        // Parallel arrays: label j belongs to value j, so the value array must be at least as long
        // as the label array.
        String[] cardIntentFieldLabels = cardIntent.getStringArrayExtra("fields");
        String[] cardIntentFieldValues = cardIntent.getStringArrayExtra("field_values");
        
        
        if (cardIntent.hasExtra(EXTRA_BARCODE)) {
            card.isBarcodeSideVisible = true;
            card.barcode = cardIntent.getStringExtra(EXTRA_BARCODE);
            card.barcodeType = cardIntent.getStringExtra(EXTRA_BARCODE_TYPE);
        } else
            card.isBarcodeSideVisible = false;
        
        if (allFields != null) {
            // Slots with no matching intent label stay null, which is why the field readers skip
            // null entries.
            card.fields = new Field[allFields.length];
        }
        
        if (allFields != null &&
                allFields.length > 0 &&
                cardIntentFieldLabels != null &&
                cardIntentFieldValues != null &&
                cardIntentFieldLabels.length > 0) {
        	for(int i = 0; i < allFields.length; i++) {
        		Field cur = allFields[i];
        		for(int j = 0; j < cardIntentFieldLabels.length; j++) {
        			// Picked up only if some pass of the inner loop reaches this label before a
        			// break; it then overrides the membership argument.
        			if("membership".equals(cardIntentFieldLabels[j]))           		
            			card.membership = cardIntentFieldValues[j];
        			
        			// The name match ignores case. The slot keeps the idea's caption, index and
        			// type but takes the intent's value.
        			if(cur.name.equalsIgnoreCase(cardIntentFieldLabels[j])) {
        				String caption = cur.caption;
        				String value = cardIntentFieldValues[j];
        				card.fields[i] = new Field(caption, cur.index, cur.name, value, cur.type, false);
        				break;
        			} else if (cur.name.equals("barcode")) {
        				card.fields[i] = new Field(cur.caption, cur.index, cur.name, card.barcode, cur.type, false);
                        break;
    				}
        		}
        	}
        } else if (cardIntentFieldLabels != null &&
        			cardIntentFieldValues != null &&
        			cardIntentFieldLabels.length > 0) {
    		// Without an idea the fields get null captions and indices 0..n-1 in label order.
    		card.fields = new Field[cardIntentFieldLabels.length];
    		for(int i = 0; i < card.fields.length; i++) {
    			card.fields[i] = new Field(null, i, cardIntentFieldLabels[i], cardIntentFieldValues[i], "default", false);
    		}
        }

        return card;
    }
    
    public static QueryResultIterable<Card> getAllCards(final Context context) {
        // Filters on the isActive column, not on the status-based isActive() method; the caller
        // must close the result.
        return cupboard().withContext(context).query(Config.USER_CARDS_URI, Card.class).withSelection("isActive=1").query();
    }
    
    public static QueryResultIterable<Card> getAllCardsSorted(final Context context) {
        // Leaves out dirty rows and lists favourites first, then names A to Z ignoring case.
        return cupboard()
                .withContext(context)
                .query(Config.USER_CARDS_URI, Card.class)
                .withSelection("isActive=1 and " + FIELD_IS_DIRTY + "=0")
                .orderBy(FIELD_IS_FAV + " DESC, " + FIELD_CATEGORY_NAME + " COLLATE NOCASE ASC")
                .query();
    }
    
    public static Card getCard(final Context context, long id) {
        // Returns null when no row has this _id.
        Card card = cupboard().withContext(context).query(Config.USER_CARDS_URI, Card.class)
                .withSelection(BaseColumns._ID + "=?", "" + id).get();
        
        return card;
    }
    
    public static Card getCardByAccountVerifiedId(final Context context, long accountVerifiedId) {
        Card card = cupboard().withContext(context).query(Config.USER_CARDS_URI, Card.class).withSelection("accountVerifiedId=?", "" + accountVerifiedId).get();
        
        return card;
    }
    
    /**
     * A null barcode matches any card of the category; otherwise both must match. get() returns
     * the first row or null.
     */
    public static Card getCardByCategoryIdAndBarcode(final Context context, final String categoryId, final String barcode) {
        if(barcode == null)
        {
            return cupboard().withContext(context).query(Config.USER_CARDS_URI, Card.class).withSelection("categoryId=?", categoryId).get();
        } else {
            return cupboard().withContext(context).query(Config.USER_CARDS_URI, Card.class).withSelection("categoryId=? AND barcode=?", categoryId, barcode).get();
        }
    }

    public static QueryResultIterable<Card> getCardsByCategoryId(final Context context, final long categoryId) {

        // The caller owns the cursor and must close the iterable.
        QueryResultIterable<Card> qri = cupboard().withContext(context).query(Config.USER_CARDS_URI, Card.class).withSelection("categoryId=?", "" + categoryId).query(); 

        return qri;
    }
    
    @Override
    public String toString() {
        // Only identity and display fields are printed; barcode, fields and balances are left out.
        return "accountVerifiedId: " + accountVerifiedId +
                "\nbeveiligdinfo: " + beveiligdinfo +
                "\ncategoryId: " + categoryId +
                "\ncategoryName: " + categoryName +
                "\nisBarcodeSideVisible: " + isBarcodeSideVisible +
                "\nlogoUri: " + logoUri +
                "\nmembership: " + membership +
                "\nmessage: " + message +
                "\nomitValidation: " + omitValidation +
                "\nsuccess: " + success +
                "\nwebsite: " + website +
                "\nlabel: " + label;
    }
    
    public void setProtected() {
        omitValidation = false;
    }
    
    public boolean isFavorite() {
        return isFav;
    }
    
    /**
     * Serializes the field arrays first. When the card carries a real account id (not 0 or -1) and
     * a row with that id exists, its _id is reused so put updates that row instead of inserting a
     * duplicate.
     */
    public Uri store(final Context context) {
        preStore();
        
        // replace entries where necessary
        if (getAccountVerifiedId() != 0 && getAccountVerifiedId() != -1) {
            Card existingCard = getCardByAccountVerifiedId(context, getAccountVerifiedId());
            if(existingCard != null)
                _id = existingCard.getId();
        }
        
        final Uri uri = cupboard().withContext(context).put(Config.CARD_URI, this);
        Log.i("pasnl", "Card " + categoryName + " stored at " + uri + " (AccountverifiedId " + accountVerifiedId+ ")");
        return uri;
    }
    
    /**
     * Writes straight to the given database without the account-id lookup, so duplicates are
     * caught only by the unique membership column.
     */
    public long store(final SQLiteDatabase db) {
        preStore();
        
        long id = cupboard().withDatabase(db).put(this);
        Log.i("pasnl", "Card " + categoryName + " stored with id " + id + " (membership " + membership + ")");
        
        return id;
    }

    
    /**
     * Remove all data from this card from the database
     * @param context 
     * 
     * @post Broadcast sendt
     * 
     * @see removeFromDatabase
     */
    public void removeTotally(Context context) {
        
        // Deletes only related data, not the card row; removeFromDatabase deletes the row first
        // and then calls this.
        Log.d("pasnl", "Remove " + getCategoryName() + " total!");
    
        // hide messages and coupons
        QueryResultIterable<Card> i = getCardsByCategoryId(context, getCategoryId());
        // True when no stored card of this category is left, which, after the row has been
        // deleted, means this was the last one.
        boolean hasCardOfSameType = i.getCursor().getCount() == 0;
        i.close();
    	
    	if(hasCardOfSameType) {
            // Removes every message for the category, then sends an ordered broadcast so message
            // screens reload.
            QueryResultIterable<Message> messages = cupboard().withContext(context).query(Config.ALL_MESSAGES_URI, Message.class).withSelection("categoryId=?", String.valueOf(categoryId)).query();
            
        	for(Message message : messages) {
    			message.removeFromDatabase(context);
        	}
        	messages.close();
        	context.sendOrderedBroadcast(new Intent(context.getString(R.string.broadcast_messages_updated)), null);

            // Removes the category's coupons except those redeemed as stamp cards, then announces
            // the change.
            final QueryResultIterable<Coupon> coupons = cupboard().
            		withContext(context).
            		query(Config.ALL_COUPONS_URI, Coupon.class).
            		withSelection("redeemMethod!=? AND categoryId=?", "stampcard", "" + categoryId).
            		query();
            
            for(Coupon coupon : coupons) {
                coupon.removeFromDatabase(context);
            }
            coupons.close();
            context.sendOrderedBroadcast(new Intent(context.getString(R.string.broadcast_coupons_updated)), null);
    	}
    	
    	// Favourites lists are told to reload only when this card was one.
    	if(isFavorite()) {
    		context.sendOrderedBroadcast(new Intent(context.getString(R.string.broadcast_fav_updated)), null);
    	}
    	if(hasTransactions()) {
        	// Opens a direct writable database for a bulk delete by category and barcode; the
        	// finally block closes the helper even if the delete throws.
        	CupboardSQLiteOpenHelper helper = new CupboardSQLiteOpenHelper(context);
        	DatabaseCompartment db = cupboard().withDatabase(helper.getWritableDatabase());
        	int res;
        	try {
        	    res = db.delete(CardTransaction.class, "categoryId=? AND barcode=?", ""+getCategoryId(), getBarcode().getCode());
        	} finally {
        	    helper.close();
        	}
        	Log.d("pasnl", "transactions deleted: " + res);
        	// Also forgets the stored time of the last transaction update for this card id.
        	deleteLastTransactionUpdateString(context);
    	}
    }
    
    /**
     * Remove card from the database, then remove its related data
     * @param context
     * @return Nr of cards deleted
     */
    public int removeFromDatabase(final Context context) {
        // The row is deleted by _id before removeTotally runs, because removeTotally decides what
        // to clean from the number of cards still stored in the category.
        Log.d("pasnl", "Remove " + getCategoryName());
        CupboardSQLiteOpenHelper helper = new CupboardSQLiteOpenHelper(context);
        DatabaseCompartment db = cupboard().withDatabase(helper.getWritableDatabase());
        int count;
        try {
            count = db.delete(Card.class, BaseColumns._ID + "=?", "" + getId());
        } finally {
            helper.close();
        }
        removeTotally(context);
        
        return count;
    }

    /**
     * Do last adjustments before storing
     */
    private void preStore() {
        // Serializes only non-null arrays; a null array leaves the older bytes in place, so
        // getFields can restore them later.
        if (overviewfields != null) {
        	overviewfieldsBA = PasNL.serialize(overviewfields);
        }
        if (fields != null) {
        	fieldsBA = PasNL.serialize(fields);
        }
        if (logoUri != null && logoUri.contains("//")) {
            logoUri = logoUri.replace("//modules", "/modules");
        }
    }
    
    /**
     * Update last used time to now
     */
    public void updateLastUsed() {
        // Changes the value in memory only; it reaches the database with the next store.
        last_used = System.currentTimeMillis();
    }
    
    public long getLastUsed() {
        return last_used;
    }
    
    public String getCardNumber() {
        return membership;
    }
    
    public String getMoreInfo(Context context) {
        // A website of length 0 or 1 counts as missing. For classified cards it is then taken from
        // the idea and the card is stored.
        if (!isUnclassified() && (website == null || website.length() == 1 || website.length() == 0)) {
            /* empty website value: try to get it from card idea */
            CardIdea cardIdea = CardIdea.getCardIdea(context, categoryId);
            if (cardIdea != null) {
                website = cardIdea.getWebsite();
                store(context);
            }
        }
        return website;
    }
    
    public void setMoreInfo(String value) {
        website = value;
    }
    
    public String getLogoUri() {
        return logoUri == null ? null : logoUri;
    }
    
    public void setLogoUri(final String value) {
        // Applies the same "//modules" normalization as preStore, at the moment the value is set.
        logoUri = value == null ? null : value.replace("//modules", "/modules");
    }
    
    public File getLogoPath() {
        return logoUri == null ? null : new File(logoUri);
    }
    
    
    /**
     * The category id is inserted as text through %s.
     */
    public String getTemplateUri() {
        return String.format(Locale.getDefault(),
                "https://api.cardservice.example/api/v2/card/template?categoryid=%s",
                categoryId);
    }
    
    
    /**
     * Only membership is percent-encoded. The side is "F" when forSide is true and "C" otherwise,
     * and the file stock id is always "0".
     */
    public String getCompleteTemplateUri(String imei, boolean forSide) {
        return String.format(Locale.getDefault(),
                "https://api.cardservice.example/api/v2/card/template?categoryId=%s&fileStockId=%s&imei=%s&membership=%s&side=%s",
                categoryId, "0", imei, Uri.encode(membership), forSide ? "F" : "C");
    }
    
    /**
     * Fills up to four caption and value slots from the active fields by their index, after first
     * merging with the idea when captions are missing.
     */
    public String getBuildTemplate(final Context context) {
        // get all fields
        Field[] activeFields = new Field[0];
        
        getFields();
        
        if(hasEmptyCaptions()) {
            getMergedFields(context);
        }
        
        if (hasActiveFields(context)) {
            activeFields = getActiveFields(context);
        }
        
        String caption[] = {
            "", "", "", ""
        };
        String value[] = {
            "", "", "", ""
        };
        // Once any non-null field has index 0 the flag stays true, so indices count from 0;
        // otherwise they count from 1. Indices 1,2,3 fill slots 0,1,2, while indices 0,1 fill
        // slots 0,1.
        boolean startIndexAt0 = false;
        for(int j = 0; j < activeFields.length; j++) {
            if(activeFields[j] != null) {
                if(startIndexAt0 || activeFields[j].index == 0) startIndexAt0 = true;
                else startIndexAt0 = false;
            }
        }

        for(int i = 0; i < activeFields.length; i++) {
            if(activeFields[i] != null)
            {
                int j = startIndexAt0 ? activeFields[i].index : activeFields[i].index - 1;
                
                // Fields whose slot is 4 or more are dropped, because the template takes only four
                // caption and value pairs.
                if(caption.length > j) {
                    // Captions and values are percent-encoded before they go into the query string.
                    caption[j] = Uri.encode(activeFields[i].getCaption());
                    value[j] = Uri.encode(activeFields[i].getValue());
                }
            }
        }

        // The barcode is encoded but luid and barcodeType are inserted as they are; slots left
        // empty send empty parameters.
        return String.format(Locale.getDefault(),
                "https://api.cardservice.example/api/v2/card/buildtemplate?categoryId=%s&side=%s&luid=%s&barcodetype=%s&barcode=%s&caption1=%s&value1=%s&caption2=%s&value2=%s&caption3=%s&value3=%s&caption4=%s&value4=%s",
                categoryId, "F", luid, barcodeType, Uri.encode(barcode), caption[0], value[0], caption[1], value[1], caption[2], value[2], caption[3], value[3]);
    }
    
    /**
     * Uses the value of the first field protected with an activation code, or "" when there is
     * none.
     */
    public String getActivationCodeTemplate(String deviceId) {
        Field[] fields = getFields();
        if(fields == null)
            return "";
        
        String activationCode = "";
        for(Field field: fields){
            if(field != null && field.isProtectedWithActivationCode()) {
                activationCode = field.value;
                break;
            }
        }
        
        return String.format(Locale.getDefault(),
                "https://api.cardservice.example/api/v2/card/templatefromactivationcode?deviceId=%s&side=%s&activationcode=%s&categoryid=%s",
                deviceId, "F", Uri.encode(activationCode), categoryId);
    }
    
    /**
     * True only when a field protected with an activation code exists and its value is non-null;
     * any exception gives false.
     */
    public boolean hasActivationCodeTemplate() {
        try
        {
	    	Field[] fields = getFields();
	        if(fields == null)
	            return false;
	        
	        String activationCode = null;
	        for(Field field: fields){
	            if(field != null && field.isProtectedWithActivationCode()) {
	                activationCode = field.value;
	                break;
	            }
	        }
	        
	        return activationCode != null;
        } catch(Exception e)
        {
        	
        }
        return false;
    }
    
    public boolean isUnclassified() {
        // Any category id of 0 or below counts as unclassified, and create gives 0 to cards picked
        // without an id.
        return categoryId <= 0;
    }
    
    /**
     * Unclassified cards can always be edited; others only while not marked deleted.
     */
    public boolean canEdit(final Context context) {
        if (isUnclassified())
            return true;

        return !isDeleted; 
    }

    public String getMembership() {
        return membership;
    }
    
    public void setMembership(String value) {
        membership = value;
    }
    
    public String getFieldValue(final Field field) {
        return getFieldValue(field.name);
    }
    
    /**
     * Returns the first active field whose name matches ignoring case, and null when there is
     * none.
     */
    public String getFieldValue(final String name) {
        if (getFields() != null) {
            for (final Field field : getFields()) {
            	if (field == null) {
            		continue;
            	}
                if (field.name.equalsIgnoreCase(name) && field.isActive) {
                    return field.getValue();
                }
            }
        }
        return null;
    }
    
    /**
     * A static cache shared by all cards, built once from resources by the first nameMatchesAny
     * call.
     */
    static private HashMap<String, String> mappingVenues = null;
    
    /**
     * Check if the name of the card match any of the given parameters
     * 
     * @param names
     * @return index of the matching string or -1 if no match found
     * @note also keeps name database to make comparison stricter
     */
    public int nameMatchesAny(Context context, String names[]) {
        
        // Names shorter than three characters never match, to avoid matches on very short
        // substrings.
        if (categoryName.length() < 3)
            return -1;
        
        
        
        if (mappingVenues == null)
        {
        	String venueslist[] = context.getResources().getStringArray(R.array.mapping_venues);
	        String cardslist[] = context.getResources().getStringArray(R.array.mapping_cards);
	        
	        mappingVenues = new HashMap<String, String>();
            
	        // The two resource arrays are parallel by position. Venue keys are lowercased with
	        // Locale.US, and card names with the default locale.
	        for (int i = 0; i < cardslist.length; ++i) {
	            String card = cardslist[i];
	            String venue = venueslist[i];
	            
	            mappingVenues.put(venue.toLowerCase(Locale.US), card.toLowerCase());
	        }
        }
		
        String nameLc = getSimplifiedCategoryName();
        
        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            
            // Returns the index of the first name that matches, so the order of the input array
            // decides ties.
            if (nameMatches(nameLc, name))
                return i;
        }
        
        return -1;
    }

	private String getSimplifiedCategoryName() {
		// Lowercases and applies fixed textual substitutions. "the " is removed anywhere, not only
		// at the start: "the shop" becomes "shop", and "bathe bar" becomes "babar".
		String nameLc = categoryName.toLowerCase(Locale.US).replaceAll(" welkoop", "");
        nameLc = nameLc.replaceAll("&gall", "");
        nameLc = nameLc.replace("humpreys", "humprey's");
        nameLc = nameLc.replace("inter sport", "intersport");
        nameLc = nameLc.replace("klm_flying_blue", "klm");
        nameLc = nameLc.replace("staplesdirect", "staples");
        nameLc = nameLc.replace("the ", "");
		return nameLc;
	}

	/**
	 * A match is a substring either way, e.g. the name "shop" and the venue "shop central".
	 * Otherwise the venue must map exactly to the name. The check is case-sensitive, so venues
	 * must already be lowercase to match.
	 */
	private static boolean nameMatches(String nameLc, String venue) {
		if (venue.contains(nameLc) || nameLc.contains(venue))
            return true;
        
        String cardName = mappingVenues.get(venue);
        
        if (cardName != null && nameLc.equals(cardName))
            return true;
        return false;
	}
	
	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

    public static boolean isGUID(String key) {
        // Any 36-character string with a hyphen passes; the digits are not checked.
        return key.length() == 36 && key.contains("-");
    }
    
    public boolean hasBarcodeInFields() {
        return getFieldValue("barcode") != null;
    }
    
    /**
     * An int overload of the long-based lookup that runs the same query.
     */
    public static Card getCardByAccountVerifiedId(final Context context, int accountId) {
        Card card = cupboard().withContext(context)
                .query(Config.USER_CARDS_URI, Card.class)
                .withSelection("accountVerifiedId=?", String.valueOf(accountId))
                .get();
        return card;
    }

    public void setUnclassifiedImageUrl(String value) {
        imageUrl = value;
    }
    
    public String getUnclassifiedImageUrl(String deviceId) {
        // Adds the device id as a query parameter unless the URL already contains "deviceId"
        // anywhere.
        return imageUrl == null ? null :
            imageUrl.contains("deviceId") ?
                    imageUrl :
                    imageUrl + "?deviceId=" + deviceId;
    }

	public String getFavsBackupString() {
		// The favourites backup key is bracketed: the image URL for unclassified cards and the
		// account id otherwise, e.g. "[42]".
		return "[" + (isUnclassified()? getImageUrl() : getAccountVerifiedId()) + "]";
	}

	public boolean setLastTransactionUpdateString(Context context) {
		// The preference key is the card's _id as text, so a card that was never stored uses the
		// key "null"; apply writes asynchronously.
		SharedPreferences.Editor editor = context.getSharedPreferences("last_update_transaction_date", Context.MODE_PRIVATE).edit();
		
		Calendar date = Calendar.getInstance();
		
		editor.putString(""+getId(), PasNL.getDisplayDateTimeFormat().format(date.getTime()));
		editor.apply();
		return true;
	}
	
	public String getLastTransactionUpdateString(Context context) {
		return context.getSharedPreferences("last_update_transaction_date", Context.MODE_PRIVATE).getString(""+getId(), null);
	}
	
    public void deleteLastTransactionUpdateString(Context context) {
        context.getSharedPreferences("last_update_transaction_date", Context.MODE_PRIVATE).edit().remove(""+getId()).apply();
    }
	
	public boolean setLastBalanceUpdateString(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("last_update_balance_date", Context.MODE_PRIVATE).edit();
		
		Calendar date = Calendar.getInstance();
		
		editor.putString(""+getId(), PasNL.getDisplayDateTimeFormat().format(date.getTime()));
		editor.apply();
		return true;
	}
	
	public String getLastBalanceUpdateString(Context context) {
		return context.getSharedPreferences("last_update_balance_date", Context.MODE_PRIVATE).getString(""+getId(), null);
	}
	
	/**
	 * Store card token in token pairs together with categoryId and barcode, for later reuse
	 * @param token
	 */
	public void setToken(String token) {
	    // Tokens are keyed by "categoryId barcode", e.g. "12 1234567", which matches the key that
	    // getToken builds with getCategoryIdAsString.
	    SharedPreferences sharedPref =  PasNL.getContext().getSharedPreferences("trx_token", Context.MODE_PRIVATE);
		
        SharedPreferences.Editor editor = sharedPref.edit();
    
        editor.putString(""+getCategoryId() + " " + this.getBarcode().getCode(), token);
        editor.apply();
	}
	
	public String getToken(final Context context) {
		return context.getSharedPreferences("trx_token", Context.MODE_PRIVATE).getString("" + getCategoryIdAsString() + " " + this.getBarcode().getCode(), null);
    }

	public void deleteToken(final Context context) {
		context.getSharedPreferences("trx_token", Context.MODE_PRIVATE).edit().remove("" + getCategoryIdAsString() + " " + this.getBarcode().getCode()).apply();
    }

	public String getBCryptKey()
	{
		try
		{
			// Cost factor 10. BCrypt adds a random salt, so each call returns a different hash of
			// "categoryId$date" for the same card.
			PasswordEncoder encoder = new BCryptPasswordEncoder(10);
			// createdDatetime is parsed and reformatted into the BCrypt date format; a null or
			// unparsable value ends in the catch below, which returns "".
			Date date = PasNL.parseDate(this.createdDatetime);
			String encDate = PasNL.getBCryptDateFormat().format(date);
			return encoder.encode(this.getCategoryId() + "$" + encDate);
		} catch (Exception e)
		{
			return "";
		}
	}
    
	/**
	 * Store refresh token together with categoryId and barcode, for later reuse
	 * @param token
	 */
	public void setRefreshToken(String token) {
	    // Refresh tokens use their own preferences file but the same "categoryId barcode" key
	    // format as setToken.
	    SharedPreferences sharedPref =  PasNL.getPasNL().getSharedPreferences("refresh_tokens", Context.MODE_PRIVATE);
		
        SharedPreferences.Editor editor = sharedPref.edit();
    
                
        editor.putString(""+getCategoryId() + " " + this.getBarcode().getCode(), token);
        editor.apply();
	}

	public String getRefreshToken() {
		return PasNL.getContext().getSharedPreferences("refresh_tokens", Context.MODE_PRIVATE).getString("" + getCategoryId() + " " + this.getBarcode().getCode(), null);
    }
	
	public boolean refreshApiToken(ApiClient client) {
       	// Sends the category, barcode, BCrypt key and device id; the client decides how failures
       	// show up as a null response.
       	final CardApiTokenResponse response = client.getCardToken(getCategoryIdAsString(), this.getBarcode().getCode(), getBCryptKey(), PasNL.getPasNL().getDeviceUuid());
    	// Returns true whenever a response arrives, even one without success; a new token is
    	// stored only on success.
    	if(response != null) {
    		if(response.success) {
    			setToken(response.getToken());
    		}
    		return true;
    	}
    	return false;
    }
	
	public CardIdea getCardIdea(final Context context)
	{
		// The local variable shadows the field with the same value.
		int categoryId = getCategoryId();
		return CardIdea.getCardIdea(context, categoryId);
	}

	
    public String getTermsAndConditionsUrl() {
		return termsAndConditionsUrl;
	}
    
    public String getRedeemMethod() {
    	return redeemMethod == null ? "" : redeemMethod;
    }
	
	public boolean redeemCouponAutomatic() {
		return getRedeemMethod().equals("rmCouponAutomatic");
	}
	
	public boolean redeemCouponManual() {
		return getRedeemMethod().equals("rmCouponManual");
	}
    
	public boolean redeemStampManual() {
		return getRedeemMethod().equals("rmStampManual");
	}
	
	public boolean usesStamps() {
		return isStampCard() || isFullStampCard();
	}
	
	public boolean isStampCard() {
		// Card type codes from the idea: "ctStampCard", "ctFullStampCard" and "ctLoyalty".
		return getCardType().equals("ctStampCard");
	}
	
	public boolean isFullStampCard() {
		return getCardType().equals("ctFullStampCard");
	}

	public boolean isLoyaltyCard() {
		// Checks null directly but behaves the same as going through getCardType.
		return cardType != null && cardType.equals("ctLoyalty");
	}
	
	public void setRewardDescription(String value) {
		rewardDescription = value;
	}
	
	public String getRewardDescription() {
		return rewardDescription == null ? "" : rewardDescription;
	}
	
	public boolean hasRewardDescription() {
		return !getRewardDescription().equalsIgnoreCase("");
	}
	
	protected String rewardDescription;
	
	/**
	 * Goes through every stored card, active or not, and skips unclassified ones. With
	 * useBaseCardId only cards with a non-zero baseCardId are refreshed. Each refreshed card is
	 * stored on its own.
	 */
	public static void updateAllRegisteredCardsWithCardIdeas(boolean useBaseCardId) {
		
		final QueryResultIterable<Card> allCards = cupboard().withContext(PasNL.getContext()).query(Config.USER_CARDS_URI, Card.class).query();
		for(Card card: allCards) {
			if(!card.isUnclassified()) {
				if(useBaseCardId) {
					if(card.baseCardId != 0) {
						card.updateWithCardIdea();
					}
				} else {
					card.updateWithCardIdea();
				}
			}
		}
		allCards.close();
	}

	/**
	 * Overwrites presentation and behaviour settings from the idea but leaves label, barcode,
	 * fields and balances alone. The card is stored even when no idea is found.
	 */
	private void updateWithCardIdea()
	{
		final CardIdea cardIdea = getCardIdea(PasNL.getContext());
		if(cardIdea != null)
		{
			barcodeType = cardIdea.barcodeType;
			beveiligdinfo = cardIdea.beveiligdinfo;
			isBarcodeSideVisible = cardIdea.isBarcodeSideVisible == 1;
			logoUri = cardIdea.logoUri;
			luid = cardIdea.luid;
			omitValidation = cardIdea.omitValidation == 1;
			website = cardIdea.website;
			hasTransactions = cardIdea.hasTransactions.equals("1");
			stampCardAppliedUrl = cardIdea.stampCardAppliedUrl;
			stampCardInactiveUrl = cardIdea.stampCardInactiveUrl;
			termsAndConditionsUrl = cardIdea.termsAndConditionsUrl;
			redeemMethod = cardIdea.redeemMethod;
			baseCardId = cardIdea.baseCardId;
			cardType = cardIdea.cardType;
		}
		store(PasNL.getContext());
	}
	
	/**
	 * Unlike the integer variants this parse has no try, so non-numeric text throws
	 * NumberFormatException.
	 */
	public float getTotalBalanceAsFloat() {
		float toBal = 0;
		if(totalBalance != null)
			toBal = Float.parseFloat(totalBalance);
		return toBal;
	}

	/**
	 * Each refresh method starts CardService_ with an action and the card's ids. startService can
	 * throw IllegalStateException, for example while the app is in the background on newer Android
	 * versions, and the request is then dropped silently.
	 */
	public void refreshCardMessages(Context context) {
		Intent i = new Intent(context, CardService_.class);
		i.putExtra("card_category_id", getCategoryId());
		i.setAction("fetch_messages");
		try{
			context.startService(i);
		} catch (IllegalStateException ex) {
			; // starting the service is not allowed right now
		}
	}

	public void refreshCardCoupons(Context context) {
		Intent i = new Intent(context, CardService_.class);
		i.putExtra("card_category_id", getCategoryId());
		// Coupons are fetched per category and barcode, so the barcode goes along with the
		// category id.
		i.putExtra("barcode", getBarcode().getCode());
		i.setAction("fetch_coupons");
		try{
			context.startService(i);
		} catch (IllegalStateException ex) {
			; // starting the service is not allowed right now
		}
	}

	public void refreshCardAds(Context context) {
		Intent i = new Intent(context, CardService_.class);
		i.putExtra("card_category_id", getCategoryId());
		i.setAction("fetch_ads");
		try{
			context.startService(i);
		} catch (IllegalStateException ex) {
			; // starting the service is not allowed right now
		}		
	}

	public void refreshCardTransactions(Context context) {
		Intent i = new Intent(context, CardService_.class);
		// Transactions are addressed by barcode and the card's _id, not by category.
		i.putExtra("barcode", getBarcode().getCode());
		i.putExtra("card_id", getId());
		i.setAction("card_transactions");
		try{
			context.startService(i);
		} catch (IllegalStateException ex) {
			; // starting the service is not allowed right now
		}		
	}

	public void refreshBalance(final Context context) {
		Intent i = new Intent(context, CardService_.class);
		// The service reads the balance request by the card's _id only.
		i.putExtra("card_id", getId());
		i.setAction("card_balance");
		try{
			context.startService(i);
		} catch (IllegalStateException ex) {
			; // starting the service is not allowed right now
		}		
	}

	public int getBaseCardIdeaCategoryId() {
		return baseCardId;
	}

	/**
	 * Deletes the category's transactions for this barcode one row at a time through the content
	 * provider, unlike the bulk delete in removeTotally; the iterable is closed afterwards.
	 */
	public void deleteCardTransactions() {
		QueryResultIterable<CardTransaction> trxs = cupboard().withContext(PasNL.getContext()).query(Config.ALL_CARD_TRANSACTIONS_URI, CardTransaction.class)
				.withSelection("categoryId=? AND barcode = ?", getCategoryId()+"", getBarcode().getCode()).query();
		
		for (CardTransaction t : trxs) {
			cupboard().withContext(PasNL.getContext()).delete(Config.ALL_CARD_TRANSACTIONS_URI, t);
		}
		trxs.close();
	}
}
