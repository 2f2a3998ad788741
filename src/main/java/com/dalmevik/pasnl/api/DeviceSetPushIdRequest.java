package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeviceSetPushIdRequest {
    @JsonProperty protected String deviceId;
    @JsonProperty protected String pushId;

    public DeviceSetPushIdRequest(String deviceId, String pushId) {
        this.deviceId = deviceId;
        this.pushId = pushId;
    }
}
