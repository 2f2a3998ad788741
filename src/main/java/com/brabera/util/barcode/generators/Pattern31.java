/*
 * Holds one bar pattern as an integer value plus a bit length, built from a binary string or given
 * directly, and appends exactly those bits to a BitBuffer.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.dataStructures.BitBuffer;

public class Pattern31 implements Pattern {
    protected final int val, len;

    public Pattern31(String s) {
	this(Integer.parseInt(s,2), s.length());
    }
	
    public Pattern31(int val, int len) { this.val=val; this.len=len; }

    @Override
    public String toString() {
    	String s=Integer.toBinaryString(val);
    	while(s.length()<len) s='0'+s;
    	return s;
    }

    @Override
    public void addTo(BitBuffer bitBuffer) {
    	bitBuffer.addBits(val, len);
    }

    public static Pattern[] initPatternsFromStr(String[] patterns) {
        Pattern ret[]=new Pattern[patterns.length];
        int i=0;
        for(String s : patterns) ret[i++]=new Pattern31(s);
        return ret;
    }
}
