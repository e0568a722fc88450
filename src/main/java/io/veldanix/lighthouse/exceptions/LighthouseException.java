package io.veldanix.lighthouse.exceptions;

/**
 * Base of the library's exceptions: a message with the code that tells them apart.
 */
public class LighthouseException extends Exception {

    private final int mCode;

    public LighthouseException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
