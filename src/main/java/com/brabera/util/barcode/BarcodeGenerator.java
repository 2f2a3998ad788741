package com.brabera.util.barcode;

import com.brabera.util.dataStructures.BitBuffer;

/**
 * Turns a BarCode of one symbology into its bar/space pattern, one bit per module (1 = bar).
 */
public interface BarcodeGenerator {
	/** Pattern with the symbology's own quiet zones. */
	BitBuffer generatePattern(BarCode barcode) throws BarCodeException;
	/** Pattern with the given number of blank modules to the left and right. */
	BitBuffer generatePattern(BarCode barcode, int qzLeft, int qzRight) throws BarCodeException;
	/** Names this generator is registered under; the first is its main name. */
	String[] getSymbologies();
	/** Checks the barcode and may normalise its digits (e.g. append a missing check digit). */
	void validate(BarCode barcode) throws BarCodeException;
	int calculateCheckDigit(BarCode barcode);
}
