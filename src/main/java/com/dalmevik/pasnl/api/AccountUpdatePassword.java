/*
 * Request body with an account's old and new password, sent by Jackson as oldpassword, password
 * and accountId.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class AccountUpdatePassword {
    @JsonProperty
    protected String accountId;

    @JsonProperty
    protected String oldpassword;

    @JsonProperty
    protected String password;

    /**
     * Takes the old password first and the account id last, unlike the field order.
     */
    public AccountUpdatePassword(String oldpassword, String password, String accountId) {
        this.oldpassword = oldpassword;
        this.password    = password;
        this.accountId   = accountId;
    }
}
