/*
 * Request body for deleting a message, holding the device id and the message's id.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeleteMessageRequest {
    @JsonProperty public String deviceId;
    @JsonProperty public long messageId;

    public DeleteMessageRequest(String deviceId, long messageId) {
        this.deviceId = deviceId;
        this.messageId = messageId;
    }
}
