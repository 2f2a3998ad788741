/*
 * Jackson-serialized request body naming a coupon by long id together with a device id, token,
 * barcode and cash date string, all assigned once in the constructor.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class RedeemCouponRequest {
	
	@JsonProperty
	protected String deviceId;
	
	@JsonProperty
	protected long couponId;
	
	@JsonProperty
	protected String token;
	
	@JsonProperty
	protected String barcode;
	
	@JsonProperty
	protected String cashDate;

	public RedeemCouponRequest(String deviceId, long couponId, String token,
			String barcode, String cashDate) {
		this.deviceId = deviceId;
		this.couponId = couponId;
		this.token = token;
		this.barcode = barcode;
		this.cashDate = cashDate;
	}

}
