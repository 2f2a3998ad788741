/*
 * Base for API replies whose any-setter receives JSON keys that match no property.
 */
package com.dalmevik.pasnl.api;

import android.util.Log;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseResponse {
    @JsonAnySetter
    public void ignoredField(String key, Object value) {
        // rowset is dropped silently; other keys are logged with the subclass name, printing null
        // for a missing key or value.
        if("rowset".equals(key)) {
            return; // ignore
        } else {
            Log.w("pasnl", "Unknown key in " + this.getClass().getSimpleName() + " response: '" + ((key == null) ? "null" : key) + "' = '" + ((value == null) ? "null" : value) + "'");
        }
    }
}
