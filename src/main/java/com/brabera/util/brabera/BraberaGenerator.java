package com.brabera.util.brabera;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.BarcodeGenerator;
import com.brabera.util.barcode.BarcodeGeneratorFactory;
import com.brabera.util.dataStructures.BitBuffer;

import java.util.List;

public class BraberaGenerator {
    private static final boolean debug = false;

	int qzLeft = -1, qzRight = -1, alignment;
	int minSize, midQZ, endQZ;

	public BraberaGenerator(){
	}
	public BraberaGenerator(int minSize){
		this.minSize = minSize;
	}
	
	public BraberaGenerator(int minSize, int midQZ, int endQZ){
		this.minSize = minSize;
		this.midQZ = midQZ;
		this.endQZ = endQZ;
	}

	public void setQuietZonesDefault(){
		qzLeft = qzRight = -1;
	}

	public void setQuietZones(int qzl, int qzr){
		qzLeft = qzl;
		qzRight = qzr;
	}
	
	public void setAlignment(int align){
		alignment = align;
	}
	
	public void setMinSize(int ms){
		minSize = ms;
	}
	
	//generates a pattern from a single barcode, no final padding, no iverting 
	BitBuffer generatePatternOnly(BarCode barcode) throws BarCodeException {
		BarcodeGenerator generator = BarcodeGeneratorFactory.getDefault().getGenaratorNotNull(barcode);
		generator.validate(barcode);
		// Custom quiet zones apply only when both are non-negative; -1 in either selects the
		// generator's own defaults.
		if(qzLeft >= 0 && qzRight >= 0){
			return generator.generatePattern(barcode, qzLeft, qzRight);
		}
		return generator.generatePattern(barcode);
	}
	
	/**
	 * Main method.
	 * @param barcode
	 * @return
	 * @throws BarCodeException
	 */
	public BitBuffer generate(BarCode barcode) throws BarCodeException {
		return padCenterInvert(generatePatternOnly(barcode));
	}

	/**
	 * Main method for multiple barcodes. The barcodes will be delimited using {@link #setExtraQuietZone}
	 * @param barcodes
	 * @return
	 * @throws BarCodeException
	 */
	public BitBuffer generate(List<BarCode> barcodes) throws BarCodeException {
		return padCenterInvert(generatePatternOnly(barcodes));
	}

	/**
	 * Concatenates the patterns of several barcodes, separated by the middle quiet zone
	 * and surrounded by the end quiet zone.
	 * @param barcodes
	 * @return
	 * @throws BarCodeException
	 */
	public BitBuffer generatePatternOnly(List<BarCode> barcodes) throws BarCodeException {
		BitBuffer bb = new BitBuffer(barcodes.size() * 4);
		// Splits endQZ between the two ends, with the leading half rounded up (shift binds looser
		// than +), e.g. endQZ 7 gives 4 zeros here and 3 at the end.
		bb.add0s(endQZ + 1 >>> 1);
		boolean first = false;
		for(BarCode b : barcodes){
			// The flag becomes true only after the first pattern, so midQZ separates barcodes but
			// never precedes the first one.
			if(midQZ > 0 && first){
				bb.add0s(midQZ);
			}
			bb.add(generatePatternOnly(b));
			first = true;
		}
		bb.add0s(endQZ >>> 1);
		return bb;
	}
	
	public BitBuffer padCenterInvert(BitBuffer bb){
		// Pads up to minSize bytes; if the pattern is already longer, pads only to the next byte
		// boundary, e.g. 100 bits with minSize 0 gives pad 4.
		int pad = minSize * 8 - bb.getBitSize();
		if(pad < 0){
			pad = (8 - (bb.getBitSize() & 7)) & 7;
		}
		int pre = pad / 2;

		if(alignment > 1){
			int center = alignment / 2 - 1 ;
			// Rounds the leading pad to a multiple of alignment, e.g. pad 28, alignment 8: pre 14
			// becomes (14+3+0)/8*8 = 16 and post is 12.
			pre = (pre + center + (pad & 1)) / alignment * alignment;
		}

		int post = pad - pre;

		return padInvert(bb, pre, post);
	}

	/**
	 * Attach some 0s to the front of a bitbuffer, invert the whole and some 1s to the end
	 * @param bitBuffer
	 * @param pre
	 * @param post
	 * @return
	 */
	static BitBuffer padInvert(BitBuffer bitBuffer, int pre, int post){
		// Capacity is counted in 32-bit ints; the padding bits are rounded up to whole ints.
		BitBuffer bb2 = new BitBuffer(bitBuffer.getIntSize() +(pre + post + Integer.SIZE - 1 >>> 5));
		bb2.add0s(pre);
		bb2.add(bitBuffer);
		// The ones are added only after inverting, so both the leading zeros (now ones) and the
		// trailing padding come out as ones.
		bb2.invert();
		bb2.add1s(post);
		return bb2;
	}

	public void setExtraQuietZone(int midQZ, int endQZ){
		this.midQZ = midQZ;
		this.endQZ = endQZ;
	}

	public int getMidQZ(){
		return midQZ;
	}

	public int getEndQZ(){
		return endQZ;
	}
}
