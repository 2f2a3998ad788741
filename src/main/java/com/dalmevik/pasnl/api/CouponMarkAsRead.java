/*
 * Jackson-serialized pair of a device id and a coupon id, set once through the constructor and not
 * changed afterwards.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class CouponMarkAsRead {

	@JsonProperty
	protected String deviceId;

	@JsonProperty
	protected long couponId;

	public CouponMarkAsRead(String deviceId, long couponId) {
		this.deviceId = deviceId;
		this.couponId = couponId;
	}

}
