/*
 * Checks GS1Validator from the default factory: splitAndValidate with concat gives the bracketed
 * form without the spaces between elements, filter gives the element string with FNC1 before each
 * AI, and wrong AIs or values are refused with exact messages.
 */
package com.brabera.util.barcode.gs1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.BarcodeGeneratorFactory;
import com.brabera.util.barcode.generators.SpecialChars;

import org.junit.Test;

public class GS1ValidatorTest {

    private final GS1Validator validator = BarcodeGeneratorFactory.getDefault().getGs1Validator();

    /**
     * Passes only if filter throws BarCodeException with exactly this message; returning normally
     * fails with the input as message.
     */
    private void assertRefused(String ais, String message) {
        try {
            validator.filter(ais);
            fail(ais);
        } catch (BarCodeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void validatesAndFiltersAnElementString() throws Exception {
        String text = "(01)12345678901231(3103) 001250 (10)AB-12";
        assertEquals("(01)12345678901231(3103)001250(10)AB-12", GS1Validator.concat(validator.splitAndValidate(text)));
        String fnc1 = SpecialChars.FNC1.toString();
        // FNC1 precedes every AI, the first included, and the brackets are dropped; nothing
        // follows the last element.
        assertEquals(fnc1 + "0112345678901231" + fnc1 + "3103001250" + fnc1 + "10AB-12", validator.filter(text));
        assertRefused("(01)12345678901231(17)2512", "Invalid format for AI (17): expected 6 digits: YYMMDD");
    }

    @Test
    public void checksAIs() {
        assertRefused("(05)1", "Invalid AI: 05");
        // a 2-digit AI has no "n" family to fall back on
        assertRefused("(23)X", "Invalid AI: 23");
        // Text before the first bracketed AI counts as an element without an AI and is refused.
        assertRefused("12(01)12345678901231", "Missing AI (????)");
        assertRefused("(8003)1234567890123", "Invalid format for AI (8003): expected 14 Digit UPC + 1-16 Alphanumeric Serial Number");
    }
}
