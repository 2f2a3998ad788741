/*
 * Connects GS1 element-string handling to the barcode generators, delegating the GS1 checks and
 * the filtering to the shared GS1Validator.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.gs1.GS1Validator;

public class GS1Filter{
	final GS1Validator gs1;
	
	public GS1Filter(GS1Validator gs1) {
		this.gs1 = gs1;
	}

	/**
	 * Any character with a bit above the low seven set, meaning a value of 128 or more, is
	 * rejected before the text is handed to the validator.
	 */
	public void validateText(String gs1AI) throws BarCodeException {
		char[] chars = gs1AI.toCharArray();
		for(char c : chars)
			if((c & 0xFF80) != 0)
				throw new BarCodeException("Invalid characters: " + c);
		gs1.splitAndValidate(gs1AI);
	}

	/**
	 * Wraps the checked exception because it is called from getByteCode, which declares no checked
	 * exceptions.
	 */
	public String filter(String gs1AI) {
		try {
			return gs1.filter(gs1AI);
		} catch (BarCodeException e) {
			throw new RuntimeException("Validation failed", e);
		}
	}
	
}
