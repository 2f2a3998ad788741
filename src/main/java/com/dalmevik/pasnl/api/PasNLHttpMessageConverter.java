/*
 * Spring Jackson converter that, before each body is written, replaces any Content-Type header
 * with plain application/json and adds a User-Agent header.
 */
package com.dalmevik.pasnl.api;

import java.io.IOException;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;

public class PasNLHttpMessageConverter extends MappingJacksonHttpMessageConverter {

	private String mUserAgent;
	
	@Override
	protected void writeInternal(Object o, HttpOutputMessage outputMessage)
			throws IOException, HttpMessageNotWritableException {
		
		// Removing first leaves a single Content-Type value instead of adding a second one beside
		// what was set earlier.
		outputMessage.getHeaders().remove("Content-Type");
		outputMessage.getHeaders().add("Content-Type", "application/json");
		outputMessage.getHeaders().add("User-Agent", mUserAgent);
		
		super.writeInternal(o, outputMessage);
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

}
