package com.brabera.util.barcode.gs1;

/**
 * One GS1 element: the Application Identifier and its value, written "(ai)val".
 */
public class AI {
	public final String ai;
	public String val;

	public AI(String ai, String val) {
		this.ai = ai;
		this.val = val;
	}

	@Override
	public String toString() {
		return "(" + ai + ")" + val;
	}
}
