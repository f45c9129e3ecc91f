/*
 * Holds the outcome of one call, either a response map or the exception raised instead.
 */
package com.cylevik.grpc;

import com.facebook.react.bridge.WritableMap;

public class ResponseOrException {

    private WritableMap response;
    private Exception exception;

    public ResponseOrException(WritableMap response) {
        this.response = response;
    }

    public ResponseOrException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Decides by the exception alone, so an instance built with a null response still counts as a
     * response.
     */
    public boolean hasResponse() {
        return exception == null;
    }

    public WritableMap getResponse() {
        return response;
    }

    public Exception getException() {
        return exception;
    }
}
