/*
 * Jackson-serialized body pairing a device id with a long message id, fixed at construction.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class SharingClick {

	@JsonProperty
	protected String deviceId;
	
	@JsonProperty
	protected long messageId;

	public SharingClick(String deviceId, long messageId) {
		this.deviceId = deviceId;
		this.messageId = messageId;
	}
	
}
