/*
 * Declares the call that posts a card's unclassified image as a multipart form and returns the
 * parsed SuccessResponse.
 */
package com.dalmevik.pasnl.api;

import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public interface UploadClient {

	RestTemplate getRestTemplate();

	SuccessResponse uploadUnclassifiedImage(long clientCardId, MultiValueMap<String, Object> data);
}
