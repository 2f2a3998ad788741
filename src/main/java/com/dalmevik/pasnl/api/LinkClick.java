/*
 * Jackson-serialized body pairing a device id with a long message id, both fixed at construction.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class LinkClick {

	@JsonProperty
	protected String deviceId;

	@JsonProperty
	protected long messageId;

	public LinkClick(String deviceId, long messageId) {
		this.deviceId = deviceId;
		this.messageId = messageId;
	}

}
