/*
 * Request body pairing a device with an account, serialized by Jackson as the keys deviceId and
 * accountId.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class AccountUnregisterRequest {
    @JsonProperty
    protected String deviceId;

    @JsonProperty
    protected String accountId;

    public AccountUnregisterRequest(String deviceId, String accountId) {
        this.deviceId = deviceId;
        this.accountId = accountId;
    }
}
