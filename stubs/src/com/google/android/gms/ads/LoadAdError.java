/* Ad service stand-in (the real ads SDK is not served here): no ad is ever served, every load fails. */
package com.google.android.gms.ads;

public class LoadAdError {
    /** The code the ad service gives when it has no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
