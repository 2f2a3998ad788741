/*
 * Generates Codabar symbols: getByteCode adds a default A...B start/stop pair when the text lacks
 * a valid pair, then maps each character to its index in codabarCharset, which also indexes the
 * pattern table. The structure "S*" encodes the start character, then every remaining symbol, stop
 * included. add1Pattern puts the inter-character space before every element except the start.
 * Validation only checks characters; no length check runs and no check digit is added.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.dataStructures.BitBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CodaBar extends BasicBarCodeGenerator {

	private static final String[] symbologies = { "Codabar", "Ames Code",
			"NW-7", "Monarch", "Code 2 of 7" };

	/**
	 * Indexes 0-15 are digits and the six symbols allowed in the data; indexes 16-19 (from posA)
	 * are the start/stop letters A-D.
	 */
	private static final String codabarCharset = "0123456789-$.:/+ABCD";
	private static final String strValidStarts = "ABCDabcd"; // from a-d and A-D
	private static final String strAltValidStarts = "Ee*NnTt";
	private static final String strValidEnds = "ABCDabcd"; // from a-d and A-D
	private static final String strAltValidEnds = "Ee*NnTt";
	private static final int posA = 16;
	private static final Pattern interCharSpace = new Pattern31(0, 1);

	private static final String encodingStructure = "S*";
	private static final String[] patternsStr = { "101010011", "101011001",
			"101001011", "110010101", "101101001", "110101001", "100101011",
			"100101101", "100110101", "110100101", "101001101", "101100101",
			"1101101101", "1101011011", "1101101011", "101100110011",
			"1011001001", "1001001011", "1010010011", "1010011001" };
	private static final Pattern[] patterns = Pattern31
			.initPatternsFromStr(patternsStr);
	private static final int leftQuietZone = 10;
	private static final int rightQuietZone = 10;

	@Override
	protected ByteArrayInputStream getByteCode(BarCode barcodeText) {
		String text = barcodeText.digits;
		// Start and stop must both come from A-D, or both from the alternate set; otherwise the
		// text is treated as bare data and wrapped in A and B.
		if(!hasValidStartStop(text))
			text = "A" + text + "B";
		byte[] bytes = text.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			char b = (char)bytes[i];
			b = Character.toUpperCase(b);
			// The alternate start/stop characters T, N, * and E stand for A, B, C and D.
			if ((i == 0 || i == bytes.length - 1) && "TN*E".indexOf(b) != -1)
				b = (char)('A' + "TN*E".indexOf(b));
			// For valid input each byte becomes a symbol index 0-19, which getPattern uses
			// directly as a patterns index.
			bytes[i] = (byte)codabarCharset.indexOf(b);
		}
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public Pattern getPattern(char el, InputStream is) throws IOException {
		return patterns[is.read()];
	}

	/**
	 * 'S' only occurs for the first element, so every later character, data or stop, is preceded
	 * by the inter-character space.
	 */
	@Override
	protected void add1Pattern(BitBuffer buf, ByteArrayInputStream is, char el)
			throws IOException {
		if (el != 'S')
			interCharSpace.addTo(buf);
		super.add1Pattern(buf, is, el);
	}

	@Override
	public BitBuffer generatePattern(BarCode barcode) throws BarCodeException {
		return super.generatePattern(barcode, leftQuietZone, rightQuietZone);
	}

	@Override
	public String[] getSymbologies() {
		return symbologies;
	}

	/**
	 * Only the character check runs; the base size and check-digit steps are skipped.
	 */
	@Override
	public void validate(BarCode barcode) throws BarCodeException {
		validateText(barcode);
	}
	/**
	 * After any valid start/stop pair is stripped, every remaining character, upper-cased, must
	 * have a charset index below posA, that is a digit or one of -$.:/+.
	 */
	@Override
	protected void validateText(BarCode barcode) throws BarCodeException {
		String text = barcode.digits;
		boolean validStartStop = hasValidStartStop(text);
		if(validStartStop)
			text = text.substring(1, text.length() - 1);
		int i = 0;
		for(char c : text.toCharArray()){
			c = Character.toUpperCase(c);
			int index = codabarCharset.indexOf(c);
			// Counts only accepted characters, so i is the position of the character being checked
			// when the check fails. Example: "A123" has no valid pair, because '3' is not a stop
			// character, and fails at i=0 on 'A', reporting an invalid Start/Stop pair.
			if(0 <= index && index < posA)
				i++;
			else throw new BarCodeException("Invalid "
					+ ((!validStartStop && (i == 0 || i == text.length() - 1)) ?
							"Start/Stop pair" : 
							"characters: " + c));
		}
	}

	/**
	 * Texts shorter than two characters cannot hold a start and a stop, so they count as having no
	 * pair.
	 */
	private static boolean hasValidStartStop(String text) {
		if(text.length() < 2)
			return false;
		char first = text.charAt(0);
		char last = text.charAt(text.length() - 1);
		return (strValidStarts.indexOf(first) != -1 &&
						strValidEnds.indexOf(last) != -1) ||
				(strAltValidStarts.indexOf(first) != -1 && 
						strAltValidEnds.indexOf(last) != -1);
	}

	@Override
	public String getEncodingStructure(InputStream is) throws IOException {
		return encodingStructure;
	}

	@Override
	public int getMaxSize() {
		return 1024;
	}

	@Override
	public int getMinSize() {
		return 1;
	}

	@Override
	public int calculateCheckDigit(BarCode barcodeText) {
		return 0;
	}
}
