/*
 * Maps the JSON response for a card's transaction list, together with token and login metadata.
 * Unknown JSON fields are ignored, so new server fields do not break parsing.
 */
package com.dalmevik.pasnl.api;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CardTransactionListResponse extends SuccessResponse {
    @JsonProperty
    public List<CardTransaction> transactions;
    @JsonProperty
    private String createdDatetime;
    @JsonProperty
    protected String type;
    @JsonProperty
    protected int getTokenType;
    @JsonProperty
    protected String loginUrl;

    public int getTokenType() {
        return getTokenType;
    }

    public String getCreatedDateTime() {
        return createdDatetime;
    }

    /**
     * Checks if the response indicates that the locally stored token needs to be refreshed.
     *
     * @return See description.
     */
    public boolean shouldRefreshToken() {
        // This is a case-insensitive substring test, so "Invalid Token" returns true. It relies on
        // the error message inherited from the superclass.
        return getErrorMessage().toLowerCase().contains("token");
    }

    public String getLoginUrl() {
        return loginUrl;
    }

}
