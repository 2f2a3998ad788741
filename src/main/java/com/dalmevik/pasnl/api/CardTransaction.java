/*
 * Holds one transaction from a card's transaction list. Jackson fills the JSON-annotated fields
 * from an API response, and Cupboard saves the object either through the content provider at
 * Config.CARD_TRANSACTION_URI or straight into a given SQLiteDatabase. The remaining methods turn
 * the raw string fields into display text. Cards that use stamps or loyalty points get a signed
 * amount, and other cards get the saving with its balance unit.
 */
package com.dalmevik.pasnl.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalmevik.pasnl.Config;

import java.util.Date;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.annotation.Column;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Data class for a transaction beloging to a transactionlist for a card.
 *
 */
public class CardTransaction extends BaseResponse {
    @JsonProperty
    protected String id;
    @Column
    protected String barcode;
    @JsonProperty
    protected String type;
    @Column
    protected int categoryId;
    @JsonProperty
    protected Date date;
    @JsonProperty
    protected String amount;
    @JsonProperty
    protected String saving;
    @JsonProperty
    protected String companyName;
    @JsonProperty
    protected String logo;
    @JsonProperty
    public String description;
    @JsonProperty
    public String transactionType;
    /**
     * Cupboard uses this field as the row key: put inserts a new row while it is null and updates
     * the matching row once it is set.
     */
    protected Long _id;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getSaving() {
        return saving;
    }

    public void setSaving(String saving) {
        this.saving = saving;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) { this.companyName = companyName; }

    public String getLogo() { return logo; }

    /**
     * Writes through the content resolver, so provider observers of the URI are involved, and
     * returns the Uri of the stored row.
     */
    public Uri store(final Context c) {
        return CupboardFactory.cupboard().withContext(c).put(Config.CARD_TRANSACTION_URI, this);
    }

    /**
     * Writes directly into the caller's open database, without the provider, and returns the row
     * id.
     */
    public long store(SQLiteDatabase db) {
        return CupboardFactory.cupboard().withDatabase(db).put(this);
    }

    /**
     * Returns the number of rows deleted, which is 0 if nothing matched.
     */
    public int removeFromDatabase(Context c) {
        return CupboardFactory.cupboard().withContext(c).delete(Config.CARD_TRANSACTION_URI, this);
    }

    /**
     * Returns whether or not the transaction is a minus or a plus.
     *
     * @return true if the transaction is a minus.
     */
    public boolean isNegative() {
        // The match ignores case, so "MIN" also counts as negative, and any other value counts as
        // positive.
        return (transactionType.equalsIgnoreCase("min"));
    }

    public String getId() {
        return id;
    }

    /**
     * Getter for the saving string representative of the transaction.
     * Is formatted accordingly to whether or not the card is a loyaltycard.
     */
    public String getSavingString(Card card) {
        // For cards without stamps or loyalty, the saving is shown with its unit: saving "2.50"
        // gives "€2.50" for balance type "euro", or "2.50 points" for "points".
        if(!card.usesStamps() && !card.isLoyaltyCard()) {
            String saving = getSaving();
            if(saving == null) {
                return null;
            }
            if(card.getBalanceType().equals("euro")) {
                return "€" + saving;
            }
            return saving + " " + card.getBalanceType();
        }
        else {
            String mod;
            if(isNegative()) {
                mod = "-";
            }
            else {
                mod = "+";
            }

            // The cast truncates toward zero, so a negative amount "12.7" becomes "-12". If the
            // amount cannot be parsed, such as "abc", it is shown as it stands: "+abc".
            try {
                return mod + (int) Float.parseFloat(amount);
            }
            catch(Exception e) {
                return mod + amount;
            }
        }
    }

    public boolean hasLogo() {
        // An empty logo string counts as no logo.
        return (logo != null && !logo.equals(""));
    }

    /**
     * Returns a formatted amount string, including the currency.
     *
     * @return String representing the amount of the transaction.
     */
    public String getAmountString() {
        return "€" + amount;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }

    @JsonProperty
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        // Returns an empty string instead of null, so callers can display it directly.
        return (description == null) ? "" : description;
    }

    public boolean hasCompanyName() {
        // Comparing with "" while ignoring case is the same as an emptiness check.
        return (companyName != null && !companyName.equalsIgnoreCase(""));
    }
}
