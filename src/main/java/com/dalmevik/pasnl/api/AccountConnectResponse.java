/*
 * Holds the reply to account connect calls, filled from JSON by Jackson, with unmatched keys
 * passed to the BaseResponse any-setter.
 */
package com.dalmevik.pasnl.api;

import android.util.Log;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountConnectResponse extends BaseResponse {
    // If set to false, an error just occurred.
    @JsonProperty
    public boolean success = true;

    @JsonProperty
    public String validationStatus;

    @JsonProperty
    public boolean valid;

    @JsonProperty
    public String accountId;

    // Set through setMessage / setErrorMessage only
    public String message;

    @SuppressWarnings("UnusedDeclaration")
    @JsonProperty
    public void setSucces(boolean success) {
        // The success field starts true, so it turns false only when a reply carries the flag as
        // false.
        this.success = success;
    }
    @SuppressWarnings("UnusedDeclaration")
    @JsonProperty
    public void setMessage(String message) {
        // Drops null or text of one character or less once trimmed, e.g. " x ", leaving message
        // null; "ok" is logged and kept.
        if (message == null || message.trim().length() <= 1) {
            return;
        }
        Log.w("pasnl", "SuccessResponse contains a message: '" + message + "'");
        this.message = message;
    }
    @SuppressWarnings("UnusedDeclaration")
    @JsonProperty
    public void setErrorMessage(String message) {
        // Shares the message field with setMessage, so if both keys carry text the one applied
        // last wins.
        if (message == null || message.trim().length() <= 1) {
            return;
        }
        Log.w("pasnl", "SuccessResponse contains an errormessage: '" + message + "'");
        this.message = message;
    }
}
