/*
 * Unchecked exception with an optional detail message; the no-argument constructor passes null.
 */
package com.melraro.android;

public class InvalidIndexException extends RuntimeException {

    public InvalidIndexException() {
        this(null);
    }

    public InvalidIndexException(String detailMessage) {
        super(detailMessage);
    }
}
