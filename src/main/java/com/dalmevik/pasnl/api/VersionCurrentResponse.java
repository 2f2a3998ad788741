/*
 * Reads the current-version reply, keeping the android and iphone strings beside the inherited
 * success and message fields.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionCurrentResponse extends SuccessResponse {

	@JsonProperty
	protected String android;

	@JsonProperty
	protected String iphone;

	@Override
	public String toString() {
		// Shows only the android value and none of the inherited fields.
		return "\tandroid:" + android;
	}

	/**
	 * Returns the android value.
	 */
	public String getVersion() {
		return android;
	}
}
