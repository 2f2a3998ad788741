/*
 * Maps a card status reply: its rowset holds CardStatus entries, each with an account verified id,
 * a type and a status string. Unknown JSON keys are ignored at both levels.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CardStatusResponse extends SuccessResponse{

    @JsonProperty
    public CardStatus[] rowset;

    /**
     * Static, so Jackson can create entries without an enclosing response instance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CardStatus {

        @JsonProperty
        protected long accountVerifiedId;
        @JsonProperty
        protected String type;
        @JsonProperty
        protected String status;

        public long getAccountVerifiedId() {
            return accountVerifiedId;
        }

        public String getType() {
            return type;
        }

        public String getStatus() {
            return status;
        }
    }

}
