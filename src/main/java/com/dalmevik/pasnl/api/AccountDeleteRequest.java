/*
 * Request body naming an account and a complete flag, serialized by Jackson as the keys accountId
 * and complete.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class AccountDeleteRequest {
    @JsonProperty
    protected String accountId;

    @JsonProperty
    protected boolean complete;

    public AccountDeleteRequest(String accountId, boolean complete) {
        this.accountId = accountId;
        this.complete = complete;
    }
}
