/*
 * Generates EAN-13 by reusing UPC's patterns and adding the G set. The first digit is read by
 * getEncodingStructure and is not drawn as bars; instead it selects which of the six left-half
 * digits use L or G patterns. The remaining twelve digits fill the twelve L, G and R slots.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;

import java.io.IOException;
import java.io.InputStream;

public class EAN extends UPC {
	private static String[] symbologies = new String[]{"EAN", "EAN-13", "JAN"};
	/**
	 * Each string holds the start, six left-half parities, the middle guard, six right-half digits
	 * and the end guard.
	 */
	static final String[] encodingsEAN = {
			"SLLLLLLMRRRRRRE",
			"SLLGLGGMRRRRRRE",
			"SLLGGLGMRRRRRRE",
			"SLLGGGLMRRRRRRE",
			"SLGLLGGMRRRRRRE",
			"SLGGLLGMRRRRRRE",
			"SLGGGLLMRRRRRRE",
			"SLGLGLGMRRRRRRE",
			"SLGLGGLMRRRRRRE",
			"SLGGLGLMRRRRRRE"};
	static final int[] patterns_G = {39, 51, 27, 33, 29, 57, 5, 17, 9, 23};
	static final Pattern[] patternG = fillPatterns(patterns_G, 0);

	public EAN() {
	}

	/**
	 * Consumes the first digit so that only the twelve encoded digits remain in the stream.
	 */
	@Override
	public String getEncodingStructure(InputStream is) throws IOException {
		int firstDigit = is.read();
		return encodingsEAN[firstDigit];
	}

	@Override
	public Pattern getPattern(char type, InputStream is) throws IOException {
		return type == 'G' ? patternG[is.read()] : super.getPattern(type, is);
	}

	@Override
	public String[] getSymbologies() {
		return symbologies;
	}

	/**
	 * An 11-digit code gets a leading 0 before the check-digit step, which then appends the
	 * thirteenth digit; a 12-digit code just gets its check digit appended.
	 */
	@Override
	public void validate(BarCode barcode) throws BarCodeException {
		validateText(barcode);
		validateSize(barcode);
		if (barcode.digits.length() == 11)
			barcode.digits = "0" + barcode.digits;
		validateCheckDigit(barcode);
	}

	@Override
	public int getMaxSize() {
		return 13;
	}

}
