/*
 * Request body for applying for a card, carrying a device, category, form field values and a
 * label, serialized by Jackson.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class CardApplyRequest {
    /**
     * Only four fields are set here; firstname, lastname, the two dates, department and email stay
     * null unless other code assigns them.
     */
    public CardApplyRequest(String deviceId, long categoryId, FormFieldValue[] formFields, String label) {
        this.deviceId  = deviceId;
        this.categoryId = categoryId;
        this.formFields = formFields;
        this.label = label;
    }

    @JsonProperty
    protected String deviceId;

    @JsonProperty
    protected long categoryId;

    @JsonProperty
    protected String firstname;

    @JsonProperty
    protected String lastname;

    @JsonProperty
    protected String dateOfBirth;

    @JsonProperty
    protected String dateOfExpiration;

    @JsonProperty
    protected String department;

    @JsonProperty
    protected String email;

    @JsonProperty
    protected FormFieldValue[] formFields;

    @JsonProperty
    protected String label;
}
