/*
 * Request body for deleting a card, holding the device id and the card's category and
 * account-verified id. The card passed in must not be null.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeleteCardRequest {
    @JsonProperty protected String deviceId;
    @JsonProperty protected int categoryId;
    @JsonProperty protected long accountVerifiedId;

    public DeleteCardRequest(String deviceId, Card card) {
        this.deviceId = deviceId;
        this.categoryId = card.categoryId;
        this.accountVerifiedId = card.getAccountVerifiedId();
    }
}
