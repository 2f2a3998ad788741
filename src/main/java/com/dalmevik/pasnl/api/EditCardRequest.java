/*
 * Request body for editing a card, built from a Card's current values plus an opt-in flag and an
 * optional barcode. Three constructors chain into one, defaulting optIn to false and barcode to
 * null. The field copying matches CreateCardRequest, with three differences: there is no email, no
 * empty-date normalization, and label is copied only when the card has fields.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class EditCardRequest {
    @JsonProperty protected boolean optIn;
    @JsonProperty protected String barcode;
    @JsonProperty protected String label;

    @JsonProperty protected long accountVerifiedId;

    // fields
    @JsonProperty protected String firstname;
    @JsonProperty protected String lastname;
    @JsonProperty protected String department;
    @JsonProperty protected String dateOfExpiration;
    @JsonProperty protected String dateOfBirth;
    @JsonProperty protected String membership;
    @JsonProperty protected String lidnummer;

    protected EditCardRequest() {
    }

    public EditCardRequest(Card card) {
        this(card, false);
    }

    public EditCardRequest(Card card, boolean optIn) {
        this(card, optIn, null);
    }

    /**
     * accountVerifiedId is always taken from the card, so card must be non-null.
     */
    public EditCardRequest(Card card, boolean optIn, String barcode) {
        this.optIn = optIn;
        this.barcode = barcode;
        this.accountVerifiedId = card.getAccountVerifiedId();


        if (card != null && card.getFields() != null) {
            this.label = card.label;

            Field[] fields = card.getFields();
            // Names match exactly and case-sensitively. Null entries are skipped, unknown names
            // are ignored, and a repeated name keeps the last value.
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] == null) {
                    continue;
                }
                if ("firstname".equals(fields[i].name)) {
                    this.firstname = fields[i].value;

                } else if ("lastname".equals(fields[i].name)) {
                    this.lastname = fields[i].value;

                } else if ("department".equals(fields[i].name)) {
                    this.department = fields[i].value;

                } else if ("dateOfExpiration".equals(fields[i].name)) {
                    this.dateOfExpiration = fields[i].value;

                } else if ("dateOfBirth".equals(fields[i].name)) {
                    this.dateOfBirth = fields[i].value;

                } else if ("membership".equals(fields[i].name)) {
                    this.membership = fields[i].value;

                } else if ("lidnummer".equals(fields[i].name)) {
                    this.lidnummer = fields[i].value;

                }
            }
        }
    }
}
