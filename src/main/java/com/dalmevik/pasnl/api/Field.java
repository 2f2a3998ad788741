/*
 * Describes one input field of a card: its name, caption, type, order, options and whether it is
 * required, along with the value the user entered. The class is Java-serializable, and Jackson
 * reads it while ignoring unknown properties. Most helpers classify a field by comparing its name
 * with the constants below. For display, getValue pretty-prints dates, and getInputType picks an
 * Android keyboard type from the API type or, failing that, from the field name.
 */
package com.dalmevik.pasnl.api;

import android.text.InputType;
import android.util.Log;

import com.dalmevik.pasnl.PasNL;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Field implements Serializable {
    private static final long serialVersionUID = 301127667106726803L;

    public static final String KEY_BARCODE = "barcode";
    /**
     * Most name constants are lower case, but KEY_EXP_DATE uses mixed case. Exact-case checks
     * therefore treat "dateofexpiration" and "dateOfexpiration" as different names.
     */
    public static final String FIELD_NAME_DATE_EXPI = "dateofexpiration";
    public static final String FIELD_NAME_DATE_BIRTH = "dateofbirth";
    public static final String FIELD_NAME_DATE_VALID = "datevalidfrom";
    public static final String FIELD_NAME_BARCODE = "barcode";
    public static final String FIELD_NAME_FIRST_NAME = "firstname";
    public static final String FIELD_NAME_LAST_NAME = "lastname";
    public static final String FIELD_NAME_DEPARTMENT = "department";
    public static final String FIELD_NAME_MEMBERSHIP = "membership";
    public static final String FIELD_NAME_USERNAME = "username";
    public static final String FIELD_NAME_EMAIL = "email";
    public static final String FIELD_NAME_GENDER = "gender";
    public static final String FIELD_NAME_FULL_NAME = "fullname";
    public static final String FIELD_NAME_LIDNUMMER = "lidnummer";
    public static final String FIELD_NAME_PASSWORD = "password";
    public static final String FIELD_NAME_ACTIVATION_CODE = "activationcode";
    public static final String KEY_EXP_DATE = "dateOfexpiration";

    public static final String KEY_BARCODEDISPLAY = "barcodedisplay";

    // api fields
    @JsonProperty public String name;
    @JsonProperty public String caption;

    @JsonProperty public String type;
    @JsonProperty public int index;
    @JsonProperty public String[] options;
    @JsonProperty public boolean required;

    // actual field data
    public boolean isActive;
    public String value;

    /**
     * The server sends isActive as text. Only the exact strings "1" and "true" give true; anything
     * else, including "TRUE" or null, gives false.
     */
    @JsonProperty
    public void setIsActive(String isActive) {
        this.isActive = "1".equals(isActive) || "true".equals(isActive);
    }

    public Field() {
        // empty constructor for Jackson
    }

    /**
     * Fields built locally start out active.
     */
    public Field(String caption, int index, String name, String value, String type, boolean required) {
        this.caption = caption;
        this.index = index;
        this.name = name;
        this.value = value;
        this.isActive = true;
        this.type = type;
        this.required = required;
    }

    public boolean isBarcode() {
        return FIELD_NAME_BARCODE.equals(name);
    }

    /**
     * This needs a non-null caption equal to "Barcode" in exact case, in addition to the barcode
     * name.
     */
    public boolean isTotalBarcode() {
        return FIELD_NAME_BARCODE.equals(name) && caption.equals("Barcode");
    }

    public boolean isExpDate() {
        return KEY_EXP_DATE.equals(name);
    }

    /**
     * Recognises all three lower-case date names and the mixed-case expiration key, all by exact
     * case.
     */
    public boolean isDate() {
        return FIELD_NAME_DATE_EXPI.equals(name) || FIELD_NAME_DATE_BIRTH.equals(name) ||
                FIELD_NAME_DATE_VALID.equals(name) || KEY_EXP_DATE.equals(name);
    }

    public boolean isEmail() {
        return FIELD_NAME_EMAIL.equals(name);
    }

    public boolean isGender() {
        return FIELD_NAME_GENDER.equals(name);
    }

    /**
     * These three checks ignore case, unlike the exact-case checks above.
     */
    public boolean isProtectedWithActivationCode() {
        return FIELD_NAME_ACTIVATION_CODE.equalsIgnoreCase(name);
    }

    public boolean isProtectedWithUsername() {
        return FIELD_NAME_USERNAME.equalsIgnoreCase(name);
    }

    public boolean isProtectedWithPassword() {
        return FIELD_NAME_PASSWORD.equalsIgnoreCase(name);
    }

    public boolean hasCaption() {
        return (caption != null);
    }

    public boolean hasValue() {
        return (value != null);
    }

    public String getCaption() {
        return ((caption == null) ? "" : caption);
    }

    /**
     * Any name starting with lower-case "date" goes through PasNL.parseDate. A null value gives
     * "", a parsable value is returned pretty-printed, and an unparsable one is returned as is.
     * name must be non-null.
     */
    public String getValue() {
        if (name.startsWith("date")) {
            if (value == null) {
                return "";
            } else {
                Date valueAsDate = PasNL.parseDate(value);
                if (valueAsDate == null) {
                    return value;

                } else {
                    return PasNL.prettyPrintDate(valueAsDate);
                }
            }

        } else {
            return value;
        }
    }

    public boolean inputTypeIsEmail() {
        return (type != null) ? type.equalsIgnoreCase("email") : false;
    }

    /**
     * An API type of "email", in any case, wins. Otherwise the lower-cased name decides, so
     * "dateOfBirth" matches here even though isDate needs exact case.
     */
    public int getInputType() {
        // API gave us a type
        if (type != null) {
            if (type.equalsIgnoreCase("email")) {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

            }
        }

        // otherwise guess it from the field name
        final String lowerName = name.toLowerCase(Locale.US);
        if (FIELD_NAME_MEMBERSHIP.equals(lowerName)) {
            Log.d("pasnl", lowerName + " Input redeemMethod: number");
            return InputType.TYPE_CLASS_NUMBER;

        } else if (FIELD_NAME_EMAIL.equals(lowerName)) {
            Log.d("pasnl", lowerName + " Input redeemMethod: email");
            // This branch uses the web-email variation, while the API-type branch above uses the
            // plain email-address variation.
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;

        } else if (FIELD_NAME_DATE_BIRTH.equals(lowerName) || FIELD_NAME_DATE_EXPI.equals(lowerName) || FIELD_NAME_DATE_VALID.equals(lowerName)) {
            Log.d("pasnl", lowerName + " Input redeemMethod: date");
            return InputType.TYPE_DATETIME_VARIATION_DATE;

        } else if (FIELD_NAME_FIRST_NAME.equals(lowerName) || FIELD_NAME_LAST_NAME.equals(lowerName)) {
            Log.d("pasnl", lowerName + " Input redeemMethod: name");
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;

        } else if (FIELD_NAME_PASSWORD.equals(lowerName)) {
            Log.d("pasnl", lowerName + " Input redeemMethod: password");
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

        } else if (FIELD_NAME_GENDER.equals(lowerName)) {
            // marker value for gender fields, not a real input type
            Log.d("pasnl", lowerName + " Input redeemMethod: gender");
            // Integer.MAX_VALUE cannot be taken for any combination of the InputType flags
            // returned above, so callers can test for it before applying an input type.
            return Integer.MAX_VALUE;
        }

        // fall back to normal text
        Log.d("pasnl", lowerName + " Input redeemMethod: normal");
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL;

    }

    /**
     * Unlike getType, isSingleSelect and isLabel need type to be non-null.
     */
    public boolean isSingleSelect() {
        return (type.equalsIgnoreCase("single_select"));
    }

    public boolean isLabel() {
        return (type.equalsIgnoreCase("label"));
    }

    public String getType() {
        return (type == null) ? "" : type;
    }
}
