/*
 * Deleted-card entry read from the server, with an id and a deletion date kept as text. getCard
 * passes the id to Card.getCard to find the matching card.
 */
package com.dalmevik.pasnl.api;

import android.content.Context;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeletedCard {
    @JsonProperty int id;
    @JsonProperty String deletedDate;

    public Card getCard(Context context) {
        return Card.getCard(context, this.id);
    }
}
