/*
 * Generates Interleaved 2 of 5 symbols from the structure "S*E": a start pattern, then data read
 * two digits at a time, then a stop pattern. Because each element consumes a pair of digits,
 * validateSize requires an even length. Characters are checked by the base class, which allows
 * only digits, and no check digit is added or verified.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.dataStructures.BitBuffer;

import java.io.IOException;
import java.io.InputStream;

public class I2of5 extends BasicBarCodeGenerator {

	private static final String w1 = "11";
	private static final String w0 = "00";
	private static final String n1 = "1";
	private static final String n0 = "0";
	private static final String[] symbologies = new String[]{"I2of5", "I25", "Interleaved 2 of 5"};
	
	/**
	 * The start is narrow bar, narrow space, narrow bar, narrow space; the stop is a wide bar,
	 * narrow space, narrow bar, with wide elements two modules wide.
	 */
	static final Pattern patternStart = new Pattern31("1010");
	static final Pattern patternStop = new Pattern31("1101");
	static final String[] digitPatterns = new String[]{
		"nnWWn", "WnnnW", "nWnnW", "WWnnn",
		"nnWnW", "WnWnn", "nWWnn", "nnnWW",
		"WnnWn", "nWnWn"
	};

	@Override
	public String[] getSymbologies() { return symbologies; }
	@Override
	public BitBuffer generatePattern(BarCode barcode) throws BarCodeException {
		return generatePattern(barcode, 10, 10);
	}

	@Override
	public Pattern getPattern(char type, InputStream is) throws IOException {
		switch(type){
		case '*':
			return getDigitsPatterns(is);
		case 'S':
			return patternStart;
		case 'E':
			return patternStop;
		}
		return null;
	}

	// interleaves two digits: the first one as bars, the second one as spaces
	private Pattern getDigitsPatterns(InputStream is) throws IOException {
		// Each digit has two wide and three narrow elements, so a pair yields 14 bits. Example:
		// "12" interleaves WnnnW as bars with nnWnW as spaces, giving "11010100101100".
		String a = digitPatterns[is.read()];
		String b = digitPatterns[is.read()];
		StringBuffer pattern = new StringBuffer(14);
		for(int i = 0; i < 5; i++){
			pattern.append(a.charAt(i) == 'n' ? n1 : w1);
			pattern.append(b.charAt(i) == 'n' ? n0 : w0);
		}
		return new BigPattern(pattern.toString());
	}
	
	/**
	 * Size is checked first, so an empty text is reported as too short rather than odd; with the
	 * even rule the shortest accepted code is two digits.
	 */
	@Override
	protected void validateSize(BarCode barcode) throws BarCodeException {
		super.validateSize(barcode);
		if(barcode.digits.length() % 2 == 1)
			throw new BarCodeException("BarCode size must be even");
	}
	
	@Override
	public String getEncodingStructure(InputStream is) throws IOException {
		return "S*E";
	}

	@Override
	public int getMaxSize() {
		return 1024;
	}

	@Override
	public int getMinSize() {
		return 1;
	}
	/**
	 * Left empty, so the digits are encoded as given with no check digit appended.
	 */
	@Override
	protected void validateCheckDigit(BarCode barcode) throws BarCodeException {
	}
}
