/*
 * Builds the request body for a card punch: Jackson serializes the six annotated fields. The
 * constructor is the only way to set them, and no getters exist.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class CardPunchRequest {

    @JsonProperty
    protected String deviceId; // string

    @JsonProperty
    protected long categoryId;

    @JsonProperty
    protected String token; // string

    @JsonProperty
    protected String barcode; // string

    @JsonProperty
    protected String redeemValue;

    @JsonProperty
    protected String cashDate;

    /**
     * Stores each argument unchanged. categoryId is the only numeric value; redeemValue and
     * cashDate stay strings as passed.
     */
    public CardPunchRequest(String deviceId, long categoryId, String token, String barcode, String redeemValue, String cashDate) {
        this.deviceId = deviceId;
        this.categoryId = categoryId;
        this.token = token;
        this.barcode = barcode;
        this.redeemValue = redeemValue;
        this.cashDate = cashDate;
    }
}
