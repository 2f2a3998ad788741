/*
 * Holds the reply to a card application, with account, barcode, balance, reward and activation
 * details from JSON and getters to read them back.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class CardApplyResponse extends SuccessResponse {
    @JsonProperty
    protected long accountVerifiedId;

    @JsonProperty
    protected String barcode;

    @JsonProperty
    protected String currentBalance;

    @JsonProperty
    protected String balanceType;

    protected String status; // never null once set through setStatus

    @JsonProperty
    protected String balanceTotal;

    @JsonProperty
    protected String maxBalance;

    @JsonProperty
    protected String rewardDescription;

    @JsonProperty
    protected String createdDatetime;

    @JsonProperty
    public CreateCardResponse.ActivationData activationData;

    @JsonProperty
    protected String type;

    /**
     * Bound from the JSON key getTokenType; no getter in this class reads it.
     */
    @JsonProperty
    protected int getTokenType;

    @Override
    public String toString() {
        // Prints only accountVerifiedId and barcode, then the text from the superclass toString.
        return "CardApply" + ':' + "\n\taccountVerifiedId: " + this.accountVerifiedId + "\n\tbarcode: " + this.barcode + "\n" + super.toString();
    }

    public long getAccountVerifiedId() {
        return accountVerifiedId;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getCurrentBalance() {
        return currentBalance;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public String getType() { return type; }

    @JsonProperty
    public void setStatus(String s) {
        // Stores "" for a JSON null, but status stays null when the key is absent, so getStatus
        // can still return null.
        status = s == null ? "" : s;
    }

    public String getBalanceTotal() { return balanceTotal; }

    public String getMaxBalance() {
        return maxBalance;
    }

    public boolean typeIsPartial() {
        // Exact, case-sensitive match: "partial" is true, "Partial" or a null type is false.
        return type == null ? false : type.equals("partial");
    }

    public String getStatus() {
        return status;
    }

    public String getRewardDescription() {
        return rewardDescription;
    }

    public String getCreatedDatetime() {
        return createdDatetime;
    }
}
