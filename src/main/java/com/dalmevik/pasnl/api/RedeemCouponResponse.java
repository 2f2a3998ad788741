package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class RedeemCouponResponse extends SuccessResponse {
	
	@JsonProperty
	protected long id;
	
	@JsonProperty
	protected String cash_date;
	
	@JsonProperty
	protected boolean is_active;
	
	/**
	 * Jackson maps the JSON property named "getTokenType" straight to this field.
	 */
	@JsonProperty
	protected int getTokenType;
	
	/**
	 * Based on the error message mentioning the token, we might need to
	 * refresh the token.
	 * 
	 * @return if the token needs to be refreshed
	 */
	public boolean shouldRefreshToken() {
		return getErrorMessage().toLowerCase().contains("token");
	}

	/**
	 * @return the type of token to call request token with
	 */
	public int getGetTokenType() {
		return getTokenType;
	}

}
