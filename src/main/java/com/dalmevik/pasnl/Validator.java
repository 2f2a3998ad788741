/*
 * Static checks for account input, plus translation of server text into localized strings; none of
 * the methods keeps state. Each password check returns true for the condition it names, so
 * passwordHasInvalidLength is true when the password fails. Every method dereferences its first
 * argument, so a null there throws NullPointerException.
 */
package com.dalmevik.pasnl;

import android.content.Context;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {

    public static boolean emailIsValid(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Exact, case-sensitive comparison; a null second argument yields false.
     */
    public static boolean passwordsAreEqual(String password1, String password2) {
        return (password1.equals(password2));
    }

    /**
     * True means too short: "abc12" (5 chars) returns true, "abc123" returns false.
     */
    public static boolean passwordHasInvalidLength(String password) {
        return (password.length() < 6);
    }

    /**
     * Needs at least one of each: "abcdef" gives false, "abc123" gives true.
     */
    public static boolean passwordHasNumbersAndCharacters(String password) {
        return (containsAlpha(password) && containsDigit(password));
    }

    /**
     * Character.isLetter accepts any Unicode letter, such as 'é'; an empty string returns false.
     */
    public static boolean containsAlpha(String s) {
        for (char c : s.toCharArray()) {
            if(Character.isLetter(c))
                return true;
        }
        return false;
    }

    public static boolean containsDigit(String s) {
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c))
                return true;
        }
        return false;
    }

    /**
     * Only two exact, case-sensitive texts are mapped; any other message is returned unchanged for
     * display.
     */
    public static String parseErrorMessage(String message, Context context) {
        if (message.equals("E-mail has already been registered"))
            return context.getString(R.string.account_msg_emailallreadyregistered);
        else if (message.equals("Password incorrect"))
            return context.getString(R.string.account_msg_password_incorrect);
        else
            return message;
    }

    /**
     * Unknown statuses fall through as the raw status; EmailAllreadyRegistered maps to the same
     * resource as the registered-email message above.
     */
    public static String parseValidationStatus(String status, Context context) {
        if (status.equals("EmailNotConfirmed"))
            return context.getString(R.string.account_msg_emailnotconfirmed);
        else if (status.equals("EmailConfirmationSent"))
            return context.getString(R.string.account_msg_emailconfirmationsent);
        else if (status.equals("EmailOrPasswordInvalid"))
            return context.getString(R.string.account_msg_emailorpasswordinvalid);
        else if (status.equals("EmailAllreadyRegistered"))
            return context.getString(R.string.account_msg_emailallreadyregistered);
        else if (status.equals("DeviceNotConnected"))
            return context.getString(R.string.account_msg_devicenotconnected);
        else
            return status;
    }
}
