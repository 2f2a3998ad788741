/*
 * Request body pairing a device id with an account's email and password; Jackson writes the three
 * protected fields under their own names.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class AccountConnectRequest {
    @JsonProperty
    protected String deviceId;
    @JsonProperty
    protected String email;
    @JsonProperty
    protected String password;

    public AccountConnectRequest(String deviceId, String email, String password) {
        this.deviceId = deviceId;
        this.email = email;
        this.password = password;
    }
}
