/*
 * Implements UploadClient with a single RestTemplate built in the constructor. Its converter list
 * is reset to form and Jackson converters. uploadUnclassifiedImage wraps the form data in an
 * HttpEntity and fills the card id into the URL template. It then POSTs the request and returns
 * the deserialized SuccessResponse.
 */
package com.dalmevik.pasnl.api;

import android.content.Context;

import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class UploadClient_ implements UploadClient {

	private RestTemplate restTemplate;
	private String rootUrl;

	public UploadClient_(Context context) {
		restTemplate = new RestTemplate();
		rootUrl = "";
		// Clearing first leaves exactly two converters: the form converter writes the
		// MultiValueMap as a form body and the Jackson converter reads the JSON reply.
		restTemplate.getMessageConverters().clear();
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		restTemplate.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
	}

	@Override
	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	@Override
	public SuccessResponse uploadUnclassifiedImage(long clientCardId, MultiValueMap<String, Object> data) {
		// Typed, so data is taken as the body and not as the headers
		HttpEntity<MultiValueMap<String, Object>> _httpEntity = new HttpEntity<MultiValueMap<String, Object>>(data);
		// RestTemplate expands {id} in the URL from this map, so a clientCardId of 42 becomes
		// id=42 in the query string.
		HashMap<String, Object> _urlVariables = new HashMap<String, Object>();
		_urlVariables.put("id", clientCardId);

		ResponseEntity<SuccessResponse> _result = restTemplate.exchange("https://api.cardapp.example/api/v2/card/uploadunclassifiedimage?id={id}", HttpMethod.POST, _httpEntity, SuccessResponse.class, _urlVariables);
		// Only the body is returned; the status code and headers are dropped.
		return _result.getBody();
	}
}
