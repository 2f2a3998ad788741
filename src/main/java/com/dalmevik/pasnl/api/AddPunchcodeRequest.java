/*
 * Request body that submits a punch code for a card, identified by device, category, card token
 * and barcode, all serialized by Jackson under the field names.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class AddPunchcodeRequest {
    @JsonProperty
    protected String deviceId;

    @JsonProperty
    protected long categoryId;

    @JsonProperty
    protected String token;

    @JsonProperty
    protected String barcode;

    @JsonProperty
    protected String punchCode;

    /**
     * barcode and punchCode are adjacent String parameters, so their order must match the
     * signature.
     */
    public AddPunchcodeRequest(String deviceId, long categoryId, String token, String barcode, String punchCode) {
        this.deviceId = deviceId;
        this.categoryId = categoryId;
        this.token = token;
        this.barcode = barcode;
        this.punchCode = punchCode;
    }
}
