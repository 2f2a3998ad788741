/*
 * Builds the request body for creating an unclassified card, with up to four optional values:
 * owner name, expiration date, field3 and field4. These values can be given by position as strings
 * or by name as Field objects. setOverWriteId can then attach an id, and toString gives a
 * JSON-like dump for logging.
 */
package com.dalmevik.pasnl.api;

import android.util.Log;

import org.codehaus.jackson.annotate.JsonProperty;

public class CreateUnclassifiedCard {
    @JsonProperty protected Long id;
    @JsonProperty protected String deviceId;
    @JsonProperty protected String membership;
    @JsonProperty protected String barcodeType;
    @JsonProperty protected String label;
    @JsonProperty protected String name;
    @JsonProperty protected String ownerName;
    @JsonProperty protected String dateOfExpiration;
    @JsonProperty protected String field3;
    @JsonProperty protected String field4;

    /**
     * Fills the optional values by position: args[0] is ownerName, args[1] is dateOfExpiration,
     * args[2] is field3 and args[3] is field4. Extra arguments are ignored, and missing ones stay
     * null. For example, ("A", "B") sets ownerName "A" and dateOfExpiration "B", leaving field3
     * and field4 null.
     */
    public CreateUnclassifiedCard(String deviceId, String membership, String barcodeType, String name, String label, String... args) {
        this.deviceId = deviceId;
        this.membership = membership;
        this.barcodeType = barcodeType;
        this.label = label;
        this.name = name;
        if (args.length > 0) {
            ownerName = args[0];
            if (args.length > 1) {
                dateOfExpiration = args[1];
                if (args.length > 2) {
                    field3 = args[2];
                    if (args.length > 3) {
                        field4 = args[3];

                    }
                }
            }
        }
    }

    /**
     * Matches each Field by name, ignoring case, so "OWNERNAME" fills ownerName. Unmatched names
     * are logged as warnings and dropped. A repeated name keeps the last value.
     */
    public CreateUnclassifiedCard(String deviceId, String membership, String barcodeType, String name, String label, Field... fields) {
        this.deviceId = deviceId;
        this.membership = membership;
        this.barcodeType = barcodeType;
        this.label = label;
        this.name = name;
        for (Field field : fields) {
            if ("ownerName".equalsIgnoreCase(field.name)) {
                ownerName = field.value;

            } else if ("dateOfExpiration".equalsIgnoreCase(field.name)) {
                dateOfExpiration = field.value;

            } else if ("field3".equalsIgnoreCase(field.name)) {
                field3 = field.value;

            } else if ("field4".equalsIgnoreCase(field.name)) {
                field4 = field.value;

            } else {
                Log.w("pasnl", "Unknown field passed to CreateUnclassifiedCard: " + field.name + "=" + field.value);
            }
        }
    }

    /**
     * Zero is treated as "no id" and leaves id null. Returns this so the call can be chained.
     */
    public CreateUnclassifiedCard setOverWriteId(long accountVerifiedId) {
        if (accountVerifiedId != 0) {
            // a long can't be null, should've used an Object
            this.id = accountVerifiedId;

        }
        return this;
    }

    @Override
    public String toString() {
        // Null optional values print as a bare null, and other values print in quotes. id,
        // barcodeType and label are not included.
        return String.format("{\n\t\"deviceId\": \"%s\",\n\t\"membership\": \"%s\",\n\t\"name\": \"%s\",\n\t\"ownerName\": %s,\n\t\"dateOfExpiration\": %s,\n\t\"field3\": %s,\n\t\"field4\": %s\n}",
                deviceId,
                membership,
                name,
                ownerName == null ? "null" : String.format("\"%s\"", ownerName),
                dateOfExpiration == null ? "null" : String.format("\"%s\"", dateOfExpiration),
                field3 == null ? "null" : String.format("\"%s\"", field3),
                field4 == null ? "null" : String.format("\"%s\"", field4));
    }
}
