/*
 * Base class for generators that turn a BarCode's text into a BitBuffer of bar (1) and space (0)
 * modules. A subclass supplies an encoding-structure string, one letter per element, and
 * getPattern maps each letter, usually reading symbol values from the stream built by getByteCode,
 * to a Pattern that appends its bits. generatePattern wraps this in zero-bit quiet zones. validate
 * checks the characters, then the length, then the check digit, and may rewrite barcode.digits
 * along the way, so it should run before the pattern is generated.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.BarcodeGenerator;
import com.brabera.util.dataStructures.BitBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BasicBarCodeGenerator implements BarcodeGenerator {

	/**
	 * Subtracting '0' turns each digit character into its value 0-9, for use as an index into
	 * pattern tables.
	 */
	protected ByteArrayInputStream getByteCode(BarCode barcodeText){
		byte[] bytes = barcodeText.digits.getBytes();
		for(int i = 0; i < bytes.length; i++)
			bytes[i] -= '0';
		return new ByteArrayInputStream(bytes); 
	}
	/**
	 * Converts an int array to a Pattern array. The int values
	 * are XORed with xorPattern and added.
	 * @param array int array with the pattern
	 * @param xorPattern xor the values with this int
	 * @return Pattern[] final converted patterns 
	 */
	protected static Pattern[] fillPatterns(int[] array, int xorPattern) {
		// Every converted pattern is seven modules wide.
		Pattern[] patterns = new Pattern[array.length];
		int l = 0;
		for(int i : array)
			patterns[l++] = new Pattern31(i ^ xorPattern, 7);
		return patterns;
	}
	public abstract String getEncodingStructure(InputStream is) throws IOException;
	public abstract Pattern getPattern(char c, InputStream is) throws IOException;
	public abstract int getMinSize();
	public abstract int getMaxSize();
	/**
	 * Each structure letter produces one pattern, and '*' repeats as long as input bytes remain.
	 * Reading past the end gives -1 from the stream, and indexing a pattern table with it throws
	 * IndexOutOfBoundsException, reported here as too few digits.
	 */
	protected BitBuffer generatePatternNoQZ(BarCode barcode, BitBuffer buf) throws BarCodeException {
		try{
			ByteArrayInputStream is = getByteCode(barcode);
			String encoding = getEncodingStructure(is);
			for(int i = 0; i < encoding.length(); i++){
				char el = encoding.charAt(i);
				add1Pattern(buf, is, el);
				// Decrementing i makes the loop handle '*' again, so one '*' consumes all
				// remaining symbols before the letters that follow it.
				if(el == '*' && is.available() > 0) i--; // stay in the same element
			}
			// Bytes left after the whole structure has been used mean the input had more symbols
			// than the structure has slots.
			if(is.available() > 0)
				throw new BarCodeException("Too many digits");
			return buf;
		} catch (IndexOutOfBoundsException e)
		{
			throw new BarCodeException("Insuficient digits", e); 
		} catch (IOException e) {
			throw new BarCodeException("Insuficient digits", e);
		}
	}

	protected void add1Pattern(BitBuffer buf, ByteArrayInputStream is, char el) throws IOException {
		getPattern(el, is).addTo(buf);
	}
	
	/**
	 * Quiet zones are runs of zero bits of the given widths on both sides of the symbol.
	 */
	public BitBuffer generatePattern(BarCode barcode, int leftQZ, int rightQZ) throws BarCodeException{
		BitBuffer buf = new BitBuffer(4);
		buf.addBits(0, leftQZ);
		generatePatternNoQZ(barcode, buf);
		buf.addBits(0, rightQZ);
		return buf;
	}

	/**
	 * Weights alternate between 3 and 1, starting with 3 when pos is true, and the result is the
	 * amount that lifts the sum to a multiple of 10. Example: "12" with pos true gives 1*3 + 2 =
	 * 5, so the check digit is 5.
	 */
	protected int calculateCheckDigit(String in, int start, int stop, boolean pos) {
		int sum = 0;
		for(int i = start; i < stop; i++){
			int c = in.charAt(i) - '0';
			if(pos) c *= 3;
			pos = !pos;
			sum += c;
		}
		return (10 - sum % 10) % 10;
	};

	public int calculateCheckDigit(BarCode barcode){
		int maxLen = getMaxSize();
		// Uses the first maxLen-1 digits and starts with weight 3 when maxLen is even, so the
		// digit just before the check digit always gets weight 3. For maxLen 13 the first digit
		// has weight 1; for maxLen 8 it has weight 3.
		return calculateCheckDigit(barcode.digits, 0, maxLen - 1, (maxLen & 1) == 0);
	}
	/**
	 * Spaces are removed and the cleaned text is written back, so later steps and generation see
	 * only the digits 0-9.
	 */
	protected void validateText(BarCode barcode) throws BarCodeException {
		String text = barcode.digits.replace(" ", "");
		if(!text.replaceAll("\\d", "").isEmpty())
			throw new BarCodeException("Invalid characters");
		barcode.digits = text;
	}
	protected void validateSize(BarCode barcode) throws BarCodeException {
		if(barcode.digits.length() > getMaxSize())
			throw new BarCodeException("BarCode is too long");
		if(barcode.digits.length() < getMinSize())
			throw new BarCodeException("BarCode is too short");
	}
	protected void validateCheckDigit(BarCode barcode) throws BarCodeException {
		int calcCheckDigit = calculateCheckDigit(barcode);
		int maxLen = getMaxSize();
		// A code one digit short of full length gets the computed check digit appended; otherwise
		// the digit at position maxLen-1 must equal it.
		if(barcode.digits.length() == maxLen - 1)
			barcode.digits = barcode.digits + calcCheckDigit;
		else {
			int digitCheckDigit = barcode.digits.charAt(maxLen - 1) - '0';
			if(calcCheckDigit != digitCheckDigit)
				throw new BarCodeException("Invalid check digit: " + digitCheckDigit + " instead of " + calcCheckDigit);
		}
	}
	@Override
	public void validate(BarCode barcode) throws BarCodeException{
		validateText(barcode);
		validateSize(barcode);
		validateCheckDigit(barcode);
	}
}
