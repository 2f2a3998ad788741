/*
 * Checks the barcode generators from end to end: each symbology's beam pattern from
 * BraberaGenerator is decoded back with ZXing's one-dimensional readers, malformed input must
 * raise BarCodeException, and check digits are compared with sums worked by hand. The read helper
 * copies a BitBuffer into a ZXing BitArray row so the decoder sees the beam exactly as generated,
 * after inversion.
 */
package com.brabera.util.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brabera.util.brabera.BraberaGenerator;
import com.brabera.util.dataStructures.BitBuffer;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.MultiFormatOneDReader;

import org.junit.Test;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeGeneratorFactoryTest {

    /** Reads one row of modules with ZXing's 1D readers. */
    private static String read(BitBuffer modules) throws Exception {
        // A new BitArray starts all clear, so only the 1 bits need copying.
        BitArray row = new BitArray(modules.getBitSize());
        for (int i = 0; i < modules.getBitSize(); i++)
            if (modules.is1(i)) row.set(i);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.ASSUME_GS1, true);
        // decodeRow tries each one-dimensional reader on the row and throws if none decodes it,
        // which fails the test.
        return new MultiFormatOneDReader(hints).decodeRow(0, row, hints).getText();
    }

    @Test
    public void beamPatternOfEachSymbologyReadsBack() throws Exception {
        // The third column adds what the symbology appends or drops: EAN-13 "590123412345" gets
        // check digit 7 (weights 1,3: 5+27+0+3+2+9+4+3+2+9+4+15 = 83, next multiple of ten 90),
        // while Codabar's start and stop characters A and B are not part of the read text.
        String[][] cases = { // symbology, text, what a reader reads
                {"EAN-13", "590123412345", "5901234123457"},
                {"EAN-8", "9638507", "96385074"},
                {"UPC-A", "03600029145", "036000291452"},
                {"Code 39", "CODE-39 $1", "CODE-39 $1"},
                {"Codabar", "A40156B", "40156"},
                {"Interleaved 2 of 5", "12345670", "12345670"},
                {"Code 128", "Code 128\tv1", "Code 128\tv1"},
                {"GS1-128", "(01)12345678901231(10)AB-12", "]C10112345678901231\u001d10AB-12"}};
        BraberaGenerator generator = new BraberaGenerator(64);
        for (String[] c : cases) {
            BitBuffer beam = generator.generate(new BarCode(c[0], c[1]));
            // Every symbology fills the same 512 bits, whatever the length of its text.
            assertEquals(64 * 8, beam.getBitSize());
            beam.invert(); // the beam sends bars as 0s
            // After inversion a set bit is a bar, which is what BitArray.set means to the reader.
            assertEquals(c[0], c[2], read(beam));
        }
    }

    @Test
    public void badInputIsRefused() {
        String[][] cases = {
                {"EAN-13", "5901234123458"}, // wrong check digit
                {"UPC", "0360002914"},       // too short
                {"EAN-8", "96385O7"},        // a letter
                {"Code 39", "CODE#39"},
                {"Codabar", "A401X6B"},
                {"I2of5", "1234567"},        // odd length
                {"Code 128", "caf\u00e9"},   // beyond ASCII
                {"GS1-128", "(01)1234"},     // AI 01 holds 14 digits
                {"QR Code", "1"}};           // no such generator
        for (String[] c : cases) {
            try {
                // Refusal must come from generate itself, including for "QR Code", which has no
                // generator.
                new BraberaGenerator().generate(new BarCode(c[0], c[1]));
                fail(c[0] + " " + c[1]);
            } catch (BarCodeException expected) {
            }
        }
    }

    @Test
    public void checkDigits() throws Exception {
        BarcodeGeneratorFactory factory = BarcodeGeneratorFactory.getDefault();
        // an 11-digit EAN is a UPC-A: a leading 0, then the mod-10 check digit
        BarCode ean = new BarCode("EAN", "03600029145");
        // validate rewrites ean.digits; the UPC check digit is 3*(0+6+0+2+1+5) + (3+0+0+9+4) = 58,
        // so 2.
        factory.getGenaratorNotNull(ean).validate(ean);
        assertEquals("0036000291452", ean.digits);
        // Code 39: sum of the character values mod 43, C+O+D+E+3+9 = 12+24+13+14+3+9 = 75 -> 32
        assertEquals(32, factory.getGenarator("Code 39").calculateCheckDigit(new BarCode("Code 39", "CODE39")));
        // Code 128: start B 104 + 1*'A'(33) + 2*'B'(34) = 205 -> mod 103 = 102
        assertEquals(102, factory.getGenarator("Code 128").calculateCheckDigit(new BarCode("Code 128", "AB")));
    }
}
