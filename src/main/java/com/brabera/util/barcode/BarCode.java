package com.brabera.util.barcode;

/**
 * A barcode to generate: its symbology name (looked up in BarcodeGeneratorFactory) and its text.
 * Validation may rewrite the digits, e.g. strip spaces or append the check digit.
 */
public class BarCode {
	public final String symbology;
	public String digits;

	public BarCode(String symbology, String digits) {
		this.symbology = symbology;
		this.digits = digits;
	}
}
