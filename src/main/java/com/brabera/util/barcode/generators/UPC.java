/*
 * Describes UPC-A for BasicBarCodeGenerator as a fixed structure string of start guard, six left
 * digits, middle guard, six right digits and end guard. getPattern turns each structure letter
 * into a pattern, reading the digit value from the input stream for L and R letters. The digits
 * accepted number 11 or 12.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.dataStructures.BitBuffer;

import java.io.IOException;
import java.io.InputStream;

public class UPC extends BasicBarCodeGenerator {
    protected static final String encodingUPC="SLLLLLLMRRRRRRE";
    private static final String[] symbologies = {"UPC", "UPC-A" };
    @Override
    public String[] getSymbologies() { return symbologies; }

    // Left-hand digit encodings; the right-hand set is derived from them with mask 127.
    static final int[] patterns_={13, 25, 19, 61, 35, 49, 47, 59, 55, 11};
    // Start/end guard and middle guard patterns.
    static final Pattern patternSE=new Pattern31(5, 3), patternM=new Pattern31(10, 5);
    static final Pattern[] patternL=fillPatterns(patterns_,     0);
    static final Pattern[] patternR=fillPatterns(patterns_, 0x007F);
    @Override
    public Pattern getPattern(char c, InputStream inputStream) throws IOException {
    	switch(c) {
    	case 'E': case 'S': return patternSE;
    	case 'M': return patternM;
    	// The next value read from the stream indexes the digit table directly, so the stream must
    	// deliver values 0 to 9 at each L and R position.
    	case 'L': return patternL[inputStream.read()];
    	case 'R': return patternR[inputStream.read()];
    	}
    	// Any letter outside S, E, M, L and R gets no pattern.
    	return null;
    }
    @Override
    public BitBuffer generatePattern(BarCode barcode) throws BarCodeException {
        // UPC always uses fixed gaps of 9 on the left and 7 on the right.
        return generatePattern(barcode, 9, 7);
    }
    @Override public String getEncodingStructure(InputStream inputStream) throws IOException {
	return encodingUPC;
    }
    @Override public int getMaxSize() { return 12; }
    @Override public int getMinSize() { return 11; }

}
