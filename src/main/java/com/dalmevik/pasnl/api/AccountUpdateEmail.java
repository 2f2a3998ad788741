/*
 * Request body with a new email for an account, serialized by Jackson as the keys email and
 * accountId.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class AccountUpdateEmail {
    @JsonProperty
    protected String email;

    @JsonProperty
    protected String accountId;

    public AccountUpdateEmail(String email, String accountId) {
        this.email     = email;
        this.accountId = accountId;
    }
}
