package com.brabera.util.barcode;

/**
 * Validations Exception for BarCodes. Contains information about why a given BarCode is invalid.
 *
 */
public class BarCodeException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Keeps the underlying cause, such as an I/O or index error, when wrapping it.
	 */
	public BarCodeException(String message, Throwable cause) {
		super(message, cause);
	}
	public BarCodeException(String message) {
		super(message);
	}
}
