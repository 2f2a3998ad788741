/*
 * Generates GS1-128 symbols on top of Code128, adding GS1 validation and converting the text
 * through GS1Filter before it is encoded.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;

import java.io.ByteArrayInputStream;

public class GS1_128 extends Code128{

	private static final String[] symbologies = new String[]{"GS1-128", "UCC/EAN-128", "EAN-128", "UCC-128"};
	final GS1Filter gs1Filter;
	
	public GS1_128(GS1Filter gs1Filter) {
		this.gs1Filter = gs1Filter;
	}

	public String[] getSymbologies() {
		return symbologies;
	}
	
	/**
	 * Encodes a new BarCode holding the filtered text, leaving the caller's BarCode unchanged.
	 */
	@Override
	protected ByteArrayInputStream getByteCode(BarCode barcode)
	{
		return super.getByteCode(new BarCode(barcode.symbology, gs1Filter.filter(barcode.digits)));
	}
	
	/**
	 * The Code128 character check runs first, then the GS1 checks.
	 */
	@Override
	protected void validateText(BarCode barcode) throws BarCodeException {
		super.validateText(barcode);
		gs1Filter.validateText(barcode.digits);
	}

}
