/*
 * Holds the result of a card login: tokens, a token type, a login URL and a done flag. The string
 * getters turn a missing value into "", and isDone parses the flag.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class CardLoginResponse extends SuccessResponse {

    @JsonProperty
    protected String token;

    @JsonProperty
    protected String refreshToken;

    @JsonProperty
    protected int getTokenType;

    @JsonProperty
    protected String loginUrl;

    @JsonProperty
    protected String done;


    public String getToken(){
        return token == null ? "" : token;
    }

    public String getRefreshToken(){
        return refreshToken == null ? "" : refreshToken;
    }

    public int getTokenType(){
        return getTokenType;
    }

    public boolean isDone(){
        // Boolean.valueOf is true only for "true", ignoring case, so a flag of "1" reads as false.
        return done != null ? Boolean.valueOf(done) : false;
    }
}
