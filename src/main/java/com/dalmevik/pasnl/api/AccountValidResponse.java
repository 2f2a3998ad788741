/*
 * Holds the reply to an account validity check, filled from JSON by Jackson, with the same success
 * and message handling as AccountConnectResponse.
 */
package com.dalmevik.pasnl.api;

import android.util.Log;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

// Example:
// {"success": true, "message": "", "valid": true, "validationStatus": "valid"}
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountValidResponse extends BaseResponse {
    /**
     * Starts true, so a reply without the flag counts as a success.
     */
    @JsonProperty
    public boolean success = true;

    @JsonProperty
    public boolean valid;
    @JsonProperty
    public String validationStatus;

    public String message;

    @SuppressWarnings("UnusedDeclaration")
    @JsonProperty
    public void setSucces(boolean success) {
        this.success = success;
    }

    @SuppressWarnings("UnusedDeclaration")
    @JsonProperty
    public void setMessage(String message) {
        // Drops null or trimmed text of one character or less; the empty message in the example
        // above leaves message null.
        if (message == null || message.trim().length() <= 1) {
            return;
        }
        Log.w("pasnl", "SuccessResponse contains a message: '" + message + "'");
        this.message = message;
    }

    @SuppressWarnings("UnusedDeclaration")
    @JsonProperty
    public void setErrorMessage(String message) {
        // Writes the same field as setMessage, so the one applied last with real text wins.
        if (message == null || message.trim().length() <= 1) {
            return;
        }
        Log.w("pasnl", "SuccessResponse contains an errormessage: '" + message + "'");
        this.message = message;
    }
}
