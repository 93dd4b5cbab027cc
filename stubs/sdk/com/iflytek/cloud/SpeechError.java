// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which is not served here.
package com.iflytek.cloud;

/** A failed synthesis, with an error code and a description (the exception message). */
public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
