package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.dataStructures.BitBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Code128 extends BasicBarCodeGenerator {

	private static final String[] symbologies = new String[]{"Code-128", "Code 128", "Code128"};

	/** Code sets, also the offset of their start symbol from START_A. */
	static final int A = 0, B = 1, C = 2;
	static final int START_A = 103, STOP = 106;

	/**
	 * Symbol value of each SpecialChars from FNC1 to Code_C in code sets A, B and C; -1 where the
	 * set has no such symbol (a Code_X or Shift_X in its own set, FNC2-4 in C).
	 */
	private static final int[][] specialValues = {
		{102, 102, 102}, {97, 97, -1}, {96, 96, -1}, {101, 100, -1},	// FNC1, FNC2, FNC3, FNC4
		{-1, 98, -1}, {98, -1, -1},										// Shift_A, Shift_B
		{-1, 101, 101}, {100, -1, 100}, {99, 99, -1}};					// Code_A, Code_B, Code_C

	/**
	 * Bar, space, bar, space, bar, space widths of symbol values 0-105 (11 modules each), then the
	 * stop (13 modules, ending in its final bar).
	 */
	private static final String[] widths = {
		"212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312",
		"132212", "221213", "221312", "231212", "112232", "122132", "122231", "113222",
		"123122", "123221", "223211", "221132", "221231", "213212", "223112", "312131",
		"311222", "321122", "321221", "312212", "322112", "322211", "212123", "212321",
		"232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
		"231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121",
		"313121", "211331", "231131", "213113", "213311", "213131", "311123", "311321",
		"331121", "312113", "312311", "332111", "314111", "221411", "431111", "111224",
		"111422", "121124", "121421", "141122", "141221", "112214", "112412", "122114",
		"122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
		"111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112",
		"421211", "212141", "214121", "412121", "111143", "111341", "131141", "114113",
		"114311", "411113", "411311", "113141", "114131", "311141", "411131", "211412",
		"211214", "211232", "2331112"};

	static final Pattern[] patterns = new Pattern[widths.length];
	static {
		int i = 0;
		for(String w : widths){
			StringBuffer pattern = new StringBuffer(13);
			// even positions are bars, odd ones spaces
			for(int j = 0; j < w.length(); j++)
				for(int n = w.charAt(j) - '0'; n > 0; n--)
					pattern.append((j & 1) == 0 ? '1' : '0');
			patterns[i++] = new Pattern31(pattern.toString());
		}
	}

	/**
	 * The symbol values 0-106 of the text: start, data, mod-103 check value, stop. Starts in C
	 * when the text (after leading FNC1s) opens with an even run of 4 or more digits, else in A
	 * if a control character comes before any lower-case one, else in B. Later even runs of 4 or
	 * more digits go to C; a character the current set lacks is shifted when the next one fits
	 * the current set, else the set is switched. Code_A/B/C in the text switch to that set,
	 * Shift_A/B shift the next character, FNC1-4 are written as themselves.
	 */
	@Override
	protected ByteArrayInputStream getByteCode(BarCode barcode) {
		String s = barcode.digits;
		int n = s.length();
		ByteArrayOutputStream out = new ByteArrayOutputStream(n + 8);
		int i = 0;
		while(i < n && s.charAt(i) == SpecialChars.FNC1.val) i++;
		int set = isEvenDigitRun(s, i) ? C : chooseAOrB(s, 0);
		out.write(START_A + set);
		i = 0;
		while(i < n){
			char c = s.charAt(i);
			if(set == C && digitAt(s, i) && digitAt(s, i + 1)){
				out.write((c - '0') * 10 + s.charAt(i + 1) - '0');
				i += 2;
				continue;
			}
			if(set != C && isEvenDigitRun(s, i)){
				set = switchTo(out, set, C);
				continue;
			}
			int v = value(c, set);
			boolean control = c >= SpecialChars.Shift_A.val;
			if(v >= 0 && !control){
				out.write(v);
				i++;
			} else if(c == SpecialChars.Shift_A.val || c == SpecialChars.Shift_B.val){
				// applies only from the other of A/B and to a character the shifted set holds
				if(v >= 0 && i + 1 < n && value(s.charAt(i + 1), 1 - set) >= 0){
					out.write(v);
					out.write(value(s.charAt(i + 1), 1 - set));
					i++;
				}
				i++;
			} else if(control){
				if(v >= 0) set = switchTo(out, set, c - SpecialChars.Code_A.val);
				i++;
			} else if(set == C){
				set = switchTo(out, set, chooseAOrB(s, i));
			} else if(value(c, 1 - set) < 0){
				// held by no set (text not validated): fails the pattern lookup as in the other generators
				out.write(-1);
				i++;
			} else if(i + 1 < n && value(s.charAt(i + 1), set) >= 0){
				out.write(value(set == A ? SpecialChars.Shift_B.val : SpecialChars.Shift_A.val, set));
				out.write(value(c, 1 - set));
				i++;
			} else {
				set = switchTo(out, set, 1 - set);
			}
		}
		byte[] values = out.toByteArray();
		int check = values[0];
		for(int k = 1; k < values.length; k++)
			check += k * values[k];
		out.write(check % 103);
		out.write(STOP);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static int switchTo(ByteArrayOutputStream out, int set, int newSet) {
		out.write(value((char)(SpecialChars.Code_A.val + newSet), set));
		return newSet;
	}

	/** Symbol value of c in the set, -1 if the set can't hold it (C holds only FNC1 here). */
	static int value(char c, int set) {
		int special = c - SpecialChars.FNC1.val;
		if(special >= 0)
			return special < specialValues.length ? specialValues[special][set] : -1;
		if(set == C || c > 127)
			return -1;
		if(c >= 32 && (c < 96 || set == B))
			return c - 32;
		return (set == A && c < 32) ? c + 64 : -1;
	}

	private static boolean digitAt(String s, int i) {
		return i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9';
	}

	private static boolean isEvenDigitRun(String s, int i) {
		int j = i;
		while(digitAt(s, j)) j++;
		return j - i >= 4 && ((j - i) & 1) == 0;
	}

	/** A if a control character (only in A) comes before a lower-case one (only in B), else B. */
	private static int chooseAOrB(String s, int from) {
		for(int i = from; i < s.length(); i++){
			char c = s.charAt(i);
			if(c < 32) return A;
			if(c >= 96 && c < 128) return B;
		}
		return B;
	}

	@Override
	public Pattern getPattern(char c, InputStream is) throws IOException {
		return patterns[is.read()];
	}

	@Override
	public String getEncodingStructure(InputStream is) throws IOException {
		return "*";
	}

	@Override
	public BitBuffer generatePattern(BarCode barcode) throws BarCodeException {
		return generatePattern(barcode, 10, 10);
	}

	@Override
	public String[] getSymbologies() {
		return symbologies;
	}

	@Override
	protected void validateText(BarCode barcode) throws BarCodeException {
		// ASCII and the SpecialChars from FNC1 to Code_C
		for(char c : barcode.digits.toCharArray())
			if(c > 127 && (c < SpecialChars.FNC1.val || c > SpecialChars.Code_C.val))
				throw new BarCodeException("Invalid characters: " + c);
	}

	/** The check value is computed while encoding; there is none in the text to check. */
	@Override
	protected void validateCheckDigit(BarCode barcode) throws BarCodeException {}

	/** The mod-103 check value of the encoded symbol. */
	@Override
	public int calculateCheckDigit(BarCode barcode) {
		ByteArrayInputStream is = getByteCode(barcode);
		byte[] values = new byte[is.available()];
		is.read(values, 0, values.length);
		return values[values.length - 2];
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
