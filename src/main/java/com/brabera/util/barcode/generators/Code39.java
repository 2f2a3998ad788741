/*
 * Generates Code 39 symbols: a lookup table maps each character to its index 0-42 in charSet, and
 * each index selects a pattern built by translate. The structure "S*S" places the start/stop
 * pattern before and after the data characters. Lower-case letters are accepted and encode like
 * upper-case ones. No check character is added or verified, though calculateCheckDigit computes
 * the mod-43 value.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.dataStructures.BitBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Code39 extends BasicBarCodeGenerator {
	private static final String charSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
	private static final char toLower = ' ';
	private static final String[] symbologies = new String[] {
			"Code-39", "Code 39", "Code39", "USS Code 39", 
			"Code 3/9", "Code 3 of 9", "USD-3", "Alpha39", "Type 39"};
	
	/**
	 * The start/stop pattern already ends with a narrow space, so it needs no gap added.
	 */
	static final Pattern patternS = translate("bWbwBwBwbw");
	private static final String[] patternsStr = new String[]{
		"bwbWBwBwb", "BwbWbwbwB", "bwBWbwbwB", "BwBWbwbwb",	"bwbWBwbwB", "BwbWBwbwb", "bwBWBwbwb",
		"bwbWbwBwB",	"BwbWbwBwb", "bwBWbwBwb", "BwbwbWbwB",	"bwBwbWbwB", "BwBwbWbwb", "bwbwBWbwB", 
		"BwbwBWbwb", "bwBwBWbwb", "bwbwbWBwB",	"BwbwbWBwb", "bwBwbWBwb", "bwbwBWBwb", 
		"BwbwbwbWB", "bwBwbwbWB", "BwBwbwbWb", "bwbwBwbWB", "BwbwBwbWb", "bwBwBwbWb", 
		"bwbwbwBWB", "BwbwbwBWb", "bwBwbwBWb", "bwbwBwBWb",
		"BWbwbwbwB", "bWBwbwbwB", "BWBwbwbwb", "bWbwBwbwB", "BWbwBwbwb", "bWBwBwbwb", 
		"bWbwbwBwB", "BWbwbwBwb", "bWBwbwBwb", "bWbWbWbwb",
		"bWbWbwbWb", "bWbwbWbWb", "bwbWbWbWb"};
		
	static final Pattern[] patterns = new Pattern[patternsStr.length];
	static {
		int i = 0;
		// The added 'w' is a narrow space that separates each character from the next.
		for(String s : patternsStr)
			patterns[i++] = translate(s + 'w');
	}
	/**
	 * Entries stay -1 for characters outside charSet, which validateText and calculateCheckDigit
	 * treat as invalid.
	 */
	private final static byte[] lookup = new byte[256];
	static{
		Arrays.fill(lookup, (byte) -1);
		char[] chars = charSet.toCharArray();
		int index = 0;
		for(char c : chars)
			lookup[c] = (byte)index++;
		// lower-case letters map to the same values as upper-case ones
		for(index = 10; index < 36; index++)
			lookup[chars[index] + toLower] = (byte)index;
	}

	/**
	 * A wide element is three modules and a narrow one is one: 'B' appends "11" and falls through
	 * to 'b' for a third '1', and 'W' does the same with zeros. Example: "bWb" becomes "10001". A
	 * character of nine elements, three of them wide, plus its trailing gap gives 16 bits.
	 */
	private static Pattern translate(String code) {
		StringBuffer pattern = new StringBuffer(13);
		for(char c : code.toCharArray()){
			switch(c){
			case 'B':
				pattern.append("11");
			case 'b':
				pattern.append('1');
				break;
			case 'W':
				pattern.append("00");
			case 'w':
				pattern.append('0');
				break;
			}
		}
		return new Pattern31(pattern.toString());
	}

	@Override
	protected ByteArrayInputStream getByteCode(BarCode barcode)
	{
		return new ByteArrayInputStream(getByteCode2(barcode));
	}
	
	/**
	 * Indexes lookup with the character itself, so text must pass validateText first; a character
	 * of 256 or above would fall outside the table.
	 */
	protected byte[] getByteCode2(BarCode barcodeText)
	{
		char[] charArray = barcodeText.digits.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		int n = 0;
		for(char c : charArray)
			byteArray[n++] = lookup[c];
		return  byteArray;
	}

	@Override
	public Pattern getPattern(char type, InputStream is) throws IOException{
		switch(type){
			case 'S':
				return patternS;
			case '*':
				int i = is.read();
				return patterns[i];
		}
		return null;
	}

	/**
	 * Adds the character values and takes the sum modulo 43, returning -1 if any character is
	 * invalid. Example: "AB" gives 10 + 11 = 21.
	 */
	@Override
	public int calculateCheckDigit(BarCode barcode) {
		char[] chars = barcode.digits.toCharArray();
		int sum = 0;
		for(char c : chars){
			byte b = c < lookup.length ? lookup[c] : -1;
			if(b < 0) 
				return -1;
			sum += b;
		}
		sum %= 43;
		return sum;
	}
	
	@Override
	public BitBuffer generatePattern(BarCode barcode) throws BarCodeException {
		return generatePattern(barcode, 11, 10);
	}

	@Override
	public String[] getSymbologies() { return symbologies; }

	/**
	 * Only charSet characters and lower-case letters pass; spaces are kept because the space is a
	 * valid Code 39 character.
	 */
	@Override
	protected void validateText(BarCode barcode) throws BarCodeException {
		char[] chars = barcode.digits.toCharArray();
		for(char c : chars){
			byte b = c < lookup.length ? lookup[c] : -1;
			if(b < 0)
				throw new BarCodeException("Invalid characters: " + c);
		}
	}
	/**
	 * Left empty so the text is encoded as given, with no check character appended.
	 */
	@Override
	protected void validateCheckDigit(BarCode barcode) throws BarCodeException {}
	@Override
	public String getEncodingStructure(InputStream is) throws IOException {
		return "S*S";
	}

	@Override
	public int getMaxSize() {
		return 1024;
	}

	@Override
	public int getMinSize() {
		return 1;
	}
}
