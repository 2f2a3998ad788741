/*
 * Appends one bit per character of a string of '0' and '1' characters, in order.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.dataStructures.BitBuffer;

public class BigPattern implements Pattern {

	protected final String s;
	public BigPattern(String s){
		this.s = s;
	}
	public String toString(){
		return s;
	}
	public void addTo(BitBuffer buf) {
		for(char c : s.toCharArray())
			buf.addBits(c - '0', 1);
	}
}
