// Stand-in for React Native 0.60's UnexpectedNativeTypeException.
package com.facebook.react.bridge;

public class UnexpectedNativeTypeException extends RuntimeException {
    public UnexpectedNativeTypeException(String msg) {
        super(msg);
    }
}
