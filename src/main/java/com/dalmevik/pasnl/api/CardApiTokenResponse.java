/*
 * Holds a card token reply: token, refresh token, login URL and a token type, read back through
 * plain getters.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CardApiTokenResponse extends SuccessResponse {
    @JsonProperty
    protected String token;

    /**
     * Bound from the JSON key getTokenType; the getTokenType() method below returns this value.
     */
    @JsonProperty
    protected int getTokenType;

    @JsonProperty
    protected String refreshToken;

    @JsonProperty
    protected String loginUrl;

    public String getToken() {
        return token;
    }

    public int getTokenType() {
        return getTokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getLoginUrl() { return loginUrl; }
}
