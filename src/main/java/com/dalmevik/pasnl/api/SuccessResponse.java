/*
 * Response body that Jackson fills, ignoring unknown JSON properties. success starts as true and
 * is overwritten only if the JSON carries it. Its "message" and "errorMessage" setters both write
 * the single message field. The static helpers map card status strings to a yes/no check or to a
 * string resource id.
 */
package com.dalmevik.pasnl.api;

import android.util.Log;

import com.dalmevik.pasnl.R;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SuccessResponse extends BaseResponse {

	@JsonProperty
	public boolean success = true;
	public String message;

	@JsonProperty
	public void setSucces(boolean succes) {
		this.success = succes;
	}

	@JsonProperty
	public void setMessage(String message) {
		// Text whose trimmed length is 0 or 1, such as " " or "x", is dropped and leaves any
		// earlier message unchanged.
		if (message != null && message.trim().length() > 1) {
			Log.w("pasnl", "SuccessResponse contains a message: '" + message + "'");
			this.message = message;
		}
	}

	@JsonProperty
	public void setErrorMessage(String message) {
		// Writes the same field as setMessage, so when the JSON has both, the one parsed last
		// wins.
		if (message != null && message.trim().length() > 1) {
			Log.w("pasnl", "SuccessResponse contains an errormessage: '" + message + "'");
			this.message = message;
		}
	}

	/**
	 * Never returns null; an absent message gives "".
	 */
	public String getErrorMessage() {
		return ((message != null) ? message : "");
	}

	public static boolean statusIsActive(String status) {
		// The match ignores case, so "ACTIVE" is true; a null status throws NullPointerException.
		return status.equalsIgnoreCase("active");
	}

	public static int getStatusMessageId(String status) {
		if (status.equalsIgnoreCase("expired")) {
			return R.string.dialog_card_expired;
		} else if (status.equalsIgnoreCase("blocked")) {
			return R.string.dialog_card_blocked;
		} else if(status.equalsIgnoreCase("invalid")) {
			return R.string.dialog_card_barcode_invalid;
		}
		// Any other status, including "active", gives -1 instead of a resource id.
		return -1;
	}

	@Override
	public String toString() {
		return "SuccessResponse: {success: " + (success ? "true" : "false") + ", message: " + (message == null ? "null" : "'" + message + "'") + "}";

	}
}
