/*
 * Holds a card's balance reply from JSON, with getters for balance, status, reward and login data
 * and two checks that read the type and error message.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CardBalanceResponse extends SuccessResponse {
    @JsonProperty
    protected String currentBalance;

    @JsonProperty
    protected String balanceType;

    @JsonProperty
    protected String status;

    @JsonProperty
    protected String rewardDescription;

    @JsonProperty
    protected String balanceTotal;

    @JsonProperty
    protected String maxBalance;

    @JsonProperty
    protected String createdDatetime;

    @JsonProperty
    protected String type;

    @JsonProperty
    protected String updatedBalanceDateTime;

    @JsonProperty
    protected String loginUrl;

    /**
     * Bound from the JSON key getTokenType and read through getTokenType().
     */
    @JsonProperty
    protected int getTokenType;

    public String getStatus() { return status; }

    public String getLoginUrl() { return loginUrl; }

    public String getCurrentBalance() {
        return currentBalance;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public String getBalanceTotal() {
        return balanceTotal;
    }

    public String getMaxBalance() { return maxBalance; }

    public String getUpdatedBalanceDateTime() { return updatedBalanceDateTime; }

    public String getRewardDescription() {
        return rewardDescription;
    }

    public String getType() { return type; }

    public boolean isActive() {
        // Exact, case-sensitive match on "full"; a null type or "partial" gives false.
        return type == null ? false : type.equals("full");
    }

    public int getTokenType() { return getTokenType; }

    public boolean shouldRefreshToken() {
        // Lowercases the inherited error message and looks for token, so "Invalid Token" gives
        // true and "Card blocked" false.
        return getErrorMessage().toLowerCase().contains("token");
    }

    public String getCreatedDateTime() { return createdDatetime; }


}
