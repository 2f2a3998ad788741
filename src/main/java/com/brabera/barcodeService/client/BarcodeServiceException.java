/*
 * Checked exception that carries an error code for barcode-service failures. The message-only
 * constructor uses OTHER_ERROR, and the code-only constructor uses a fixed generic message. Both
 * delegate to the two-argument constructor.
 */
package com.brabera.barcodeService.client;

import com.brabera.barcodeService.service.BraberaErrorCode;

public class BarcodeServiceException extends Exception {
    private static final String GENERIC_MESSAGE = "BarcodeServiceException";
    public static final String BRABERA_URL = "https://platform.brabera.net/downloads/latest/";
    private final BraberaErrorCode code;
    private static final long serialVersionUID = 1;

    private String redirectUrl;

    public BarcodeServiceException(String message) {
        this(message, BraberaErrorCode.OTHER_ERROR);
    }

    public BarcodeServiceException(BraberaErrorCode code) {
        this(BarcodeServiceException.GENERIC_MESSAGE, code);
    }

    /**
     * Only SERVICE_NOT_COMPATIBLE and SERVICE_NOT_INSTALLED set the redirect URL to the download
     * address. For every other code, getRedirectUrl returns null.
     */
    public BarcodeServiceException(String message, BraberaErrorCode code) {
        super(message);
        this.code = code;

        if ((this.code == BraberaErrorCode.SERVICE_NOT_COMPATIBLE)
                || (this.code == BraberaErrorCode.SERVICE_NOT_INSTALLED)) {
            this.redirectUrl = BarcodeServiceException.BRABERA_URL;
        }
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public BraberaErrorCode getCode() {
        return code;
    }

}
