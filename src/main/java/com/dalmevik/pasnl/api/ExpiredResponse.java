/*
 * Wraps the rowset array of expired cards returned by the server. Each entry carries an expiration
 * date and an account-verified id. Jackson turns the date into a Date, and getCard passes the id
 * to Card.getCardByAccountVerifiedId.
 */
package com.dalmevik.pasnl.api;

import android.content.Context;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpiredResponse {
    @JsonProperty public ExpiredCard[] rowset;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExpiredCard {
        @JsonProperty public Date dateOfExpiration;
        @JsonProperty public int cwAccountVerifiedId;

        public Card getCard(Context context) {
            return Card.getCardByAccountVerifiedId(context, this.cwAccountVerifiedId);
        }
    }
}
