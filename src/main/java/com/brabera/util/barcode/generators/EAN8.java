/*
 * Generates EAN-8 with EAN's patterns and a fixed structure in which every digit is encoded, four
 * left-half L patterns and four right-half R patterns.
 */
package com.brabera.util.barcode.generators;

import java.io.IOException;
import java.io.InputStream;

public class EAN8 extends EAN {

	/**
	 * The structure reads no digit, unlike EAN-13, so all eight digits go to the L and R slots.
	 */
	static final String encodingsEAN8 = "SLLLLMRRRRE";
	private static String[] symbologies = new String[] { "EAN-8" };

	public EAN8() {
	}

	@Override
	public String[] getSymbologies() {
		return symbologies;
	}

	@Override
	public String getEncodingStructure(InputStream is) throws IOException {
		return encodingsEAN8;
	}

	@Override
	public int getMaxSize() {
		return 8;
	}

	@Override
	public int getMinSize() {
		return 7;
	}
}
