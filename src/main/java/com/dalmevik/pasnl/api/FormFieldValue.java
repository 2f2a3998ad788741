package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One name/value pair of a submitted form.
 */
public class FormFieldValue {
    @JsonProperty
    protected String name;
    @JsonProperty
    protected String value;

    public FormFieldValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
