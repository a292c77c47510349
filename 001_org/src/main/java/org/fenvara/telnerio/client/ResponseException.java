/*
 * IOException for an HTTP reply whose status is neither 200 nor -1. It keeps code and message
 * separately so callers can format them, while its own text reads like "401 Unauthorized".
 */
package org.fenvara.telnerio.client;

import java.io.IOException;

class ResponseException extends IOException {

    private final int responseCode;
    private final String responseMessage;

    public ResponseException(int code, String message, Throwable e) {
        super(code + " " + message, e);
        this.responseCode = code;
        this.responseMessage = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
