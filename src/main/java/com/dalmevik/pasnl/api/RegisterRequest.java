package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class RegisterRequest {
	
	@JsonProperty
	protected String deviceType;
	
	@JsonProperty
	protected boolean wantsPush;
	
	@JsonProperty
	protected String deviceId;
	
	@JsonProperty
	protected String appVersion;
	
	/**
	 * Register a new device
	 * 
	 * @param pushId the id of the device
	 * @param appVersion the version of the app
	 */
	public RegisterRequest(String pushId, int appVersion) {
		this.deviceType = "android";
		this.wantsPush = true;
		this.deviceId = pushId;
		this.appVersion = "" + appVersion;
	}

}
