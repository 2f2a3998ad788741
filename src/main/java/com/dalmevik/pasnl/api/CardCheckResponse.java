/*
 * Holds a card check reply and turns its result and type strings into checks and a string resource
 * id.
 */
package com.dalmevik.pasnl.api;

import com.dalmevik.pasnl.R;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CardCheckResponse extends SuccessResponse {
    @JsonProperty
    public String result;

    protected String status;

    @JsonProperty
    public String type;

    public boolean cardResultIsValid() {
        // A null result counts as valid; otherwise only "valid", in any case, passes.
        return result != null ? result.equalsIgnoreCase("valid") : true;
    }

    public int getCardResultMessageId() {
        // -1 means no message, returned for every result but "invalid", in any case.
        if( result != null && result.equalsIgnoreCase("invalid") ) {
            return R.string.dialog_card_barcode_invalid;
        } else {
            return -1;
        }
    }

    public boolean cardTypeIsPartial() {
        // Requires a non-null type; the match ignores case.
        return type.equalsIgnoreCase("partial");
    }

    @JsonProperty
    public void setStatus(String s) { status = s==null ? "" : s; }

    public String getStatus() { return status; }
}
