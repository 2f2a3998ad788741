/*
 * Holds the bootstrap cache reply; keys that match public fields bind directly, while the
 * hyphenated keys the server uses reach the overriding any-setter and are copied into the matching
 * fields.
 */
package com.dalmevik.pasnl.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BootstrapcacheResponse extends BaseResponse {
    public String ads;
    public String cwList;
    public String cwAccountList;
    public ArrayList<?> articleList;
    public ArrayList<?> articleCategoryList;
    @JsonProperty public String generalInfo;
    @JsonProperty public String timezone;
    @JsonProperty public Boolean hasExtendedBarcode;
    @JsonProperty public String help;
    public LinkedHashMap<String,String> unclassifiedImage;

    /**
     * Replaces the BaseResponse logging: keys not listed below, rowset included, are dropped
     * without a log line.
     */
    @Override
    @JsonAnySetter
    public void ignoredField(String key, Object value) {
        // Casts follow how Jackson maps untyped JSON: String for text, ArrayList for arrays,
        // LinkedHashMap for objects; e.g. article-list must be a JSON array or its cast throws.
        if( 0 == key.compareTo("cw-account-list") ) {
            cwAccountList = (String)value;
        } else if(0 == key.compareTo("cw-list")) {
            cwList = (String)value;
        } else if( 0 == key.compareTo("article-list") ) {
            articleList = (ArrayList)value;
        } else if( 0 == key.compareTo("article-category-list") ) {
            articleCategoryList = (ArrayList)value;
        } else if( 0 == key.compareTo("general-info") ) {
            generalInfo = (String)value;
        } else if( 0 == key.compareTo("unclassified-image") ) {
            unclassifiedImage = (LinkedHashMap)value;
        }
    }
}
