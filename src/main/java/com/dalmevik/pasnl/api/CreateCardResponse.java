/*
 * Deserialized result of a create-card call, adding card identity, balance, activation data and
 * status to the base SuccessResponse. Jackson fills it mostly through annotated fields, with
 * setters for status, messages and the ActivationData dates. Unknown properties are tolerated only
 * inside the nested Message and ActivationData types.
 */
package com.dalmevik.pasnl.api;

import java.text.ParseException;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

public class CreateCardResponse extends SuccessResponse {
    /**
     * One entry of the server's messages array. Only its message text is used, by setMessages.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message {
        @JsonProperty String code;
        @JsonProperty String field;
        @JsonProperty String message;
        @JsonProperty int type;
    }

    @JsonProperty protected long accountVerifiedId;
    @JsonProperty protected String currentBalance;
    @JsonProperty protected String balanceType;
    @JsonProperty protected String type;

    /**
     * This field has no annotation, so Jackson fills it through setStatus below.
     */
    protected String status;

    @JsonProperty public ActivationData activationData;

    @JsonProperty public String createdDatetime;
    @JsonProperty public Long id;

    @Override
    public String toString() {
        // Shows only the accountVerifiedId, then appends the base class's own text.
        return "CreateCard:\n\taccountVerifiedId: " + accountVerifiedId + "\n" + super.toString();
    }

    public long getAccountVerifiedId() {
        return accountVerifiedId;
    }

    public String getCurrentBalance() {
        return currentBalance;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public String getType() {
        return type;
    }

    @JsonProperty
    public void setStatus(String status) {
        // Maps a null status to an empty string, so getStatus returns null only if no status
        // property was read.
        this.status = status == null ? "" : status;
    }

    public String getStatus() {
        return status;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ActivationData {
        @JsonProperty public String activationCode;
        @JsonProperty public String username;
        @JsonProperty public String barcode;
        @JsonProperty public String fullName;
        @JsonProperty public String firstName;
        @JsonProperty public String lastName;
        @JsonProperty public String department;
        @JsonProperty public String lidnummer;
        public String dateOfBirth;
        public String dateOfExpiration;

        /**
         * These annotated setters let Jackson fill the two date fields, which have no annotation
         * of their own. The text is stored unchanged.
         */
        @JsonProperty @SuppressWarnings("unused")
        protected void setDateOfBirth(String dateOfBirth) throws ParseException {
            this.dateOfBirth = dateOfBirth;
        }

        @JsonProperty @SuppressWarnings("unused")
        protected void setDateOfExpiration(String dateOfExpiration) throws ParseException {
            this.dateOfExpiration = dateOfExpiration;
        }
    }

    /**
     * Keeps only the first message's text, passing it to the inherited setMessage. The array must
     * hold at least one element.
     */
    public void setMessages(Message[] messages) {
        setMessage(messages[0].message);
    }

    public String getCreatedDatetime() {
        return createdDatetime;
    }
}
