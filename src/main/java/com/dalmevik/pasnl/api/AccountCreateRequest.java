/*
 * Request body carrying an email and password, serialized by Jackson under the field names email
 * and password.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class AccountCreateRequest {
    @JsonProperty
    protected String email;
    @JsonProperty
    protected String password;

    public AccountCreateRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
