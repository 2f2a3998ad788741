/*
 * Jackson-serialized body pairing a device id with a long message id, both set only by the
 * constructor.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class MessageMarkAsRead {
	
	@JsonProperty
	protected String deviceId;
	
	@JsonProperty
	protected long messageId;

	public MessageMarkAsRead(String deviceId, long messageId) {
		this.deviceId = deviceId;
		this.messageId = messageId;
	}

}
