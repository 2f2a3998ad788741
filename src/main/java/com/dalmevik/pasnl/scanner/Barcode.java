/*
 * Holds a scanned code and its format, fixes the code so the ZXing writer accepts it, and renders
 * or checks it. The constructor resolves the type string through getValidBarcodeType, encodes
 * UPC_E as EAN_13, and keeps the original, a fixed copy from fixBarcode (zero-padded or given
 * Codabar start and stop characters) and a display copy. generateBitmap encodes the fixed copy
 * into a Bitmap that save writes as PNG, so save depends on generateBitmap having run. validate
 * runs a small trial encode to see whether the fixed code fits the format.
 */
package com.dalmevik.pasnl.scanner;

import android.graphics.Bitmap;
import android.util.Log;

import com.dalmevik.pasnl.Config;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Barcode {
	private Bitmap mBitmap;
	private BarcodeFormat mFormat;

    /**
     * Kept unmodified so setFormat can rebuild mCodeFixed from it for any new format.
     */
    private final String mCodeOrig;

    private String mCodeFixed;
    private String mCodeDisplay;

	private String mPath;
	
	public static final boolean COMPRESS_LOSSLESS = true;

	public static final String TAG = "barcode";

	/**
	 * When type resolves to null, mCodeFixed and mCodeDisplay stay null and isComplete reports
	 * false.
	 */
	public Barcode(String code, String type, String codeRaw) {
        mFormat = getValidBarcodeType(type);
        mCodeOrig = code;

		if (mFormat != null) {
            // After this switch, fixBarcode pads to 13 digits, e.g. the 8-character "01234565"
            // becomes "0000001234565".
            if (mFormat == BarcodeFormat.UPC_E)
                mFormat = BarcodeFormat.EAN_13;

            mCodeFixed = fixBarcode(mFormat, code);
            mCodeDisplay = (codeRaw != null) ? codeRaw : code;
        }
	}
	
	public boolean isComplete() {
		return mFormat != null;
	}
	
	public BarcodeFormat getFormat() {
		return mFormat;
	}
	
	public Barcode setFormat(BarcodeFormat format) {
		mFormat = format;
		// A Codabar format with a code shorter than two characters makes fixCodabar throw
		// IllegalArgumentException out of this method; the constructor can throw it the same way.
		mCodeFixed = fixBarcode(mFormat, mCodeOrig);
		return this;
	}
	
	public void setImagePath(String path) {
		mPath = path;
	}
	
	public String getCode() {
		return (mCodeOrig == null) ? "" : mCodeOrig;
	}

    public String getCodeForDisplay() {
        if (mFormat == null)
            return mCodeDisplay;
        return fixBarcodeForDisplay(mFormat, mCodeDisplay);
    }
	
	public String getImagePath() {
		return mPath;
	}
	
	public Bitmap generateBitmap(int w, int h) {
        // The fallback format is stored in mFormat, so isComplete returns true from then on.
        if (mFormat == null) {
			mFormat = Config.DEFAULT_UNCLASSIFIED_BARCODE_FORMAT;
		}
		
		Log.v(TAG, "Generating new bitmap for code " + mCodeFixed + " (format " + mFormat.toString() + ")");
		MultiFormatWriter writer = new MultiFormatWriter();
		try {
            // mCodeFixed is null only when the constructor found no format; the writer then gets
            // an empty string.
            if (mCodeFixed == null)
                mCodeFixed = "";
			BitMatrix bm = writer.encode(mCodeFixed, mFormat, w, h);
			BarcodeEncoder encoder = new BarcodeEncoder();
			mBitmap = encoder.createBitmap(bm);
		} catch (WriterException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // On failure mBitmap keeps any earlier bitmap, so a later save still writes that one.
            return null;
		}
		return mBitmap;
	}
	
	public void save(File f) {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// mBitmap must come from an earlier generateBitmap; any exception, including the one
			// thrown when there is no bitmap yet, is printed and swallowed. PNG is lossless, so
			// the quality value 90 has no effect.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean validate() {
		MultiFormatWriter writer = new MultiFormatWriter();
		try {
			// The 10x10 size only serves the trial. An IllegalArgumentException or WriterException
			// from the writer means invalid; any other exception still counts as valid.
			writer.encode(mCodeFixed, mFormat, 10, 10);
		} catch (IllegalArgumentException | WriterException e) {
			return false;
		} catch (Exception e) {
			return true;
		}
		return true;
	}
	
	/**
	 * An exact enum name such as "EAN_13" is tried first, then the alias keys below. Keys match
	 * case-sensitively, so "EAN13" resolves to null.
	 */
	public static BarcodeFormat getValidBarcodeType(String type) {
        if (type == null)
            return null;

        try {
            return BarcodeFormat.valueOf(type);
        } catch (IllegalArgumentException e) {
            // fall back to the alias names below
        }

        Map<String, BarcodeFormat> map = new HashMap<>();
        map.put("ean13", BarcodeFormat.EAN_13);
        map.put("code39", BarcodeFormat.CODE_39);
        map.put("code128", BarcodeFormat.CODE_128);
        map.put("upce", BarcodeFormat.UPC_E);
        // Three aliases (itf14, Code25interleaved, int25) all map to ITF.
        map.put("itf14", BarcodeFormat.ITF);
        map.put("Codabar", BarcodeFormat.CODABAR);
        map.put("Code25interleaved", BarcodeFormat.ITF);
        map.put("int25", BarcodeFormat.ITF);
        map.put("aztec", BarcodeFormat.AZTEC);
        map.put("code93", BarcodeFormat.CODE_93);
        map.put("datamatrix", BarcodeFormat.DATA_MATRIX);
        map.put("ean8", BarcodeFormat.EAN_8);
        map.put("maxicode", BarcodeFormat.MAXICODE);
        map.put("pdf417", BarcodeFormat.PDF_417);
        map.put("qrcode", BarcodeFormat.QR_CODE);
        map.put("rss14", BarcodeFormat.RSS_14);
        map.put("rssexpanded", BarcodeFormat.RSS_EXPANDED);
        map.put("upca", BarcodeFormat.UPC_A);
        map.put("upcean", BarcodeFormat.UPC_EAN_EXTENSION);

        return map.get(type);
	}

    /* correct barcode for use in library */
    private static String fixBarcode(BarcodeFormat format, String code) {
        if (format == null || code == null)
            return "";

        switch (format) {
            case EAN_13:
                // Shorter codes are left-padded with zeros, e.g. "123456789012" becomes
                // "0123456789012"; longer codes pass unchanged.
                while (code.length() < 13)
                    code = "0" + code;
                break;
            case EAN_8:
                while (code.length() < 8)
                    code = "0" + code;
                break;
            case CODABAR:
                return fixCodabar(code);
        }
        return code;
    }

    /* fix ABCD/TNES start and stop characters */
    private static String fixCodabar(String code) throws IllegalArgumentException {
        char[] abcd = { 'A', 'B', 'C', 'D' };
        char[] tnes = { 'T', 'N', '*', 'E' };
        Boolean firstNotAbcd, lastNotAbcd, firstNotTnes, lastNotTnes;

        if (code.length() < 2)
            throw new IllegalArgumentException("Barcode is too short");

        char firstChar = Character.toUpperCase(code.charAt(0));
        char lastChar = Character.toUpperCase(code.charAt(code.length() - 1));

        firstNotAbcd = !new String(abcd).contains(String.valueOf(firstChar));
        lastNotAbcd = !new String(abcd).contains(String.valueOf(lastChar));

        firstNotTnes = !new String(tnes).contains(String.valueOf(firstChar));
        lastNotTnes = !new String(tnes).contains(String.valueOf(lastChar));

        if (!firstNotAbcd && !lastNotAbcd) {
            if (!firstNotTnes && !lastNotTnes)
                return code;

            return (firstNotTnes ? "" : "T") + code + (lastNotTnes ? "" : "E");
        }

        return ((firstNotAbcd && firstNotTnes) ? "A" : "") + code + ((lastNotAbcd && lastNotTnes) ? "D" : "");
    }

    /**
     * Returns the code unchanged for every format.
     */
    public static String fixBarcodeForDisplay(BarcodeFormat format, String code) {
        return code;
    }
}
