/*
 * Request body for deleting an unclassified card by its id. The ignoreUnknown setting affects only
 * deserialization, letting extra properties be skipped.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteUnclassifiedCardRequest {
    @JsonProperty protected String deviceId;
    @JsonProperty protected long id;

    public DeleteUnclassifiedCardRequest(String deviceId, long id) {
        this.deviceId = deviceId;
        this.id = id;
    }
}
