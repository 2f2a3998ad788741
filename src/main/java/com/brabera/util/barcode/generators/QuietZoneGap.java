/*
 * Generates a run of zero bits as wide as the number held in the barcode digits plus any fixed
 * left and right gap, while validate accepts only digits that parse to a non-negative int.
 */
package com.brabera.util.barcode.generators;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.BarcodeGenerator;
import com.brabera.util.dataStructures.BitBuffer;

public class QuietZoneGap implements BarcodeGenerator {

    @Override
    public BitBuffer generatePattern(BarCode barcode) throws BarCodeException {
        return generatePattern(barcode,0,0);
    }

    @Override
    public BitBuffer generatePattern(BarCode barcode, int fixedGapLeft, int fixedGapRight) throws BarCodeException {
  	// Example: digits "10" with fixed gaps 2 and 3 give a gap of 15 bits.
  	int gap=Integer.parseInt(barcode.digits) + fixedGapLeft+fixedGapRight;
        // A zero or negative total skips adding bits and returns an empty buffer.
        if (gap<=0) return new BitBuffer(0);
    	// (gap+31)>>>5 is the count of 32-bit units needed, rounded up: 15 bits give 1, 33 bits
    	// give 2.
    	BitBuffer r = new BitBuffer((gap +31) >>> 5);
    	r.addBits(0, gap);
    	return r;
    }

    private static final String[] symbologies = {"QZ Gap", "QZ" };

    @Override
    public String[] getSymbologies() { return symbologies; }

    @Override
    public void validate(BarCode barcode) throws BarCodeException {
        try {
            int v=Integer.parseInt(barcode.digits);
            if (v<0) throw new BarCodeException("Gap cannot be negative");
        } catch (BarCodeException e) { throw e;
        } catch (Exception e) { throw new BarCodeException("Not a valid number"); }
    }

    @Override
    public int calculateCheckDigit(BarCode barcode) { return 0; }

}
