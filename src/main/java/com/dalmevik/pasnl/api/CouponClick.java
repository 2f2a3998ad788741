/*
 * Jackson-serialized pair of a device id and a message id, set once through the constructor.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class CouponClick {

	@JsonProperty
	protected String deviceId;

	@JsonProperty
	protected long messageId;

	public CouponClick(String deviceId, long messageId) {
		this.deviceId = deviceId;
		this.messageId = messageId;
	}

}
