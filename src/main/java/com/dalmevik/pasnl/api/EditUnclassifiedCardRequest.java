/*
 * Request body for editing an unclassified card, built from a Card by the position of its fields,
 * not by their names. Index 0 gives ownerName, 1 gives dateOfExpiration, 2 gives field3 and 3
 * gives field4. A missing or null field becomes an empty string, not null. The id comes from the
 * card's account-verified id.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class EditUnclassifiedCardRequest {
    @JsonProperty protected long id;
    @JsonProperty protected String name;
    @JsonProperty protected String ownerName;
    @JsonProperty protected String dateOfExpiration;
    @JsonProperty protected String field3;
    @JsonProperty protected String field4;
    @JsonProperty protected String label;

    public EditUnclassifiedCardRequest(Card card) {
        this.id = card.getAccountVerifiedId();
        this.name = card.getTitle();
        // card.getFields() must not return null, since its length is read directly.
        Field[] fields = card.getFields();
        this.ownerName = fields.length > 0 && fields[0] != null ? fields[0].value : "";
        this.dateOfExpiration = fields.length > 1 && fields[1] != null ? fields[1].value : "";
        this.field3 = fields.length > 2 && fields[2] != null ? fields[2].value : "";
        this.field4 = fields.length > 3 && fields[3] != null ? fields[3].value : "";
        this.label = card.getLabel();
    }
}
