/*
 * Holds the JSON body for creating a card, or for overwriting one when an overwrite id is set. One
 * constructor copies values from a Card's named fields, and the other fills the activation fields
 * instead. Instances are built in one of these two ways and then optionally adjusted through
 * setOverWriteId and setBarcode before being serialized. A field that no path sets stays at its
 * Java default, so absent strings go out as null.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Request to create a card.
 * @see Card
 */
public class CreateCardRequest {
    /**
     * Instead of having use create a new card, use the accountVerifiedId field to overwrite data.
     */
    @JsonProperty protected Long accountVerifiedId;

    /**
     * Both public constructors set deviceId, categoryId, optIn and label.
     */
    @JsonProperty protected String deviceId;
    @JsonProperty protected long categoryId;
    @JsonProperty protected boolean optIn;
    /**
     * Neither constructor sets hasBarcode, even when a barcode is passed in, so only setBarcode
     * sets it to true.
     */
    @JsonProperty protected boolean hasBarcode;

    // optional
    @JsonProperty protected String barcode;

    @JsonProperty protected String label;

    // fields
    @JsonProperty protected String firstname;
    @JsonProperty protected String lastname;
    @JsonProperty protected String department;
    @JsonProperty protected String dateOfExpiration;
    @JsonProperty protected String dateOfBirth;
    @JsonProperty protected String membership;
    @JsonProperty protected String lidnummer;
    @JsonProperty protected String email;

    // activation
    @JsonProperty protected String activationCode;
    @JsonProperty protected String username;
    @JsonProperty protected String password;

    /**
     * Jackson needs this no-argument constructor.
     */
    protected CreateCardRequest() {
        // for JSON serialization only
    }

    /**
     * Delegates with a null barcode.
     */
    public CreateCardRequest(Card card, String deviceId, long categoryId, boolean optIn, String label) {
        this(card, deviceId, categoryId, optIn, label, null);
    }

    /**
     * Copies card field values into the flat properties by exact, case-sensitive name match. Null
     * entries are skipped, names not listed here are ignored, and a repeated name leaves the last
     * value. A null card or a card with null fields gives a request with no field values.
     */
    public CreateCardRequest(Card card, String deviceId, long categoryId, boolean optIn, String label, String barcode) {
        this.deviceId = deviceId;
        this.categoryId = categoryId;
        this.optIn = optIn;

        // optional
        this.barcode = barcode;
        this.label = label;

        // fields
        if (card != null && card.getFields() != null) {
            Field[] fields = card.getFields();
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
                    // An empty expiration date becomes null, so it is sent as null and not as an
                    // empty string.
                    if (this.dateOfExpiration != null && this.dateOfExpiration.isEmpty()) {
                        this.dateOfExpiration = null;
                    }

                } else if ("dateOfBirth".equals(fields[i].name)) {
                    this.dateOfBirth = fields[i].value;

                } else if ("membership".equals(fields[i].name)) {
                    this.membership = fields[i].value;

                } else if ("lidnummer".equals(fields[i].name)) {
                    this.lidnummer = fields[i].value;

                } else if ("email".equals(fields[i].name)) {
                    this.email = fields[i].value;

                }

            }
        }
    }

    /**
     * Activation path, which leaves every card-field property null. The activation code always
     * becomes the username. It is also sent as activationCode only when no password is given. For
     * example, code "ABC" with password "p" sends username "ABC", password "p" and activationCode
     * null, while code "ABC" with a null password sends both username and activationCode as "ABC".
     */
    public CreateCardRequest(
            String deviceId,
            long categoryId,
            boolean optIn,
            String activationCode,
            String password,
            String label) {
        this.deviceId = deviceId;
        this.categoryId = categoryId;
        this.optIn = optIn;
        this.barcode = null;
        this.label = label;
        if (password == null) {
            this.activationCode = activationCode;
        }
        this.username = activationCode;
        this.password = password;
    }

    /**
     * Returns this so the call can be chained after construction. Until it is called,
     * accountVerifiedId stays null.
     */
    public CreateCardRequest setOverWriteId(long accountVerifiedId) {
        this.accountVerifiedId = accountVerifiedId;
        return this;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
        hasBarcode = true;
    }
}
