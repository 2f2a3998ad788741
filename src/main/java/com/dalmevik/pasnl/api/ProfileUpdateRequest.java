/*
 * Jackson-serialized request body holding a device id, category id, token, barcode and an array of
 * form field values; the constructor stores the array reference as passed.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class ProfileUpdateRequest {
	
	@JsonProperty
	protected String deviceId;
	
	@JsonProperty
	protected String categoryId;
	
	@JsonProperty
	protected String token;
	
	@JsonProperty
	protected String barcode;
	
	@JsonProperty
	protected FormFieldValue[] fields;

	public ProfileUpdateRequest(String deviceId, String categoryId,
			String token, String barcode, FormFieldValue[] fields) {
		this.deviceId = deviceId;
		this.categoryId = categoryId;
		this.token = token;
		this.barcode = barcode;
		this.fields = fields;
	}

}
