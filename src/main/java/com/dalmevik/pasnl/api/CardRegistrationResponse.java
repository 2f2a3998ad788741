/*
 * Maps a card registration reply carrying form fields and a form URL, ignoring unknown JSON keys.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CardRegistrationResponse extends SuccessResponse {

    @JsonProperty
    public Field[] formFields;

    @JsonProperty
    public String formUrl;
}
