/* Ad service stand-in (the real ads SDK is not served here): no ad is ever served, every load fails. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
