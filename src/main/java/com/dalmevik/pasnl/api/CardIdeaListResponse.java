/*
 * Maps a card list response whose JSON carries a count, a rowset of CardIdea objects and a list of
 * deleted cards; unknown JSON keys are ignored. hasDeletedCards reports whether the deleted list
 * has entries, and toString prints each card.
 */
package com.dalmevik.pasnl.api;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CardIdeaListResponse extends SuccessResponse {

    @JsonProperty
    public int count;

    @JsonProperty
    public List<CardIdea> rowset;

    @JsonProperty
    public List<DeletedCard> deleted;

    public boolean hasDeletedCards(){
        return deleted != null && deleted.size() > 0;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("Cards (");
        // Prints the count reported by the server, which may differ from the number of rowset
        // entries printed below.
        sb.append(count);
        sb.append("):\n");
        for (CardIdea card : rowset){
            sb.append(card);
            sb.append("\n");
        }
        return sb.toString();
    }
}
