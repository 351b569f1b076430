package com.dranolor.support.common;

/**
 * Replacement (stubs/) of the outside support library's exception: an unchecked error with a code.
 */
public class ObjectException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int exceptionCode;

    public ObjectException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
