// Stand-in for Google Mobile Ads' AdRequest: an empty request; no ads are ever loaded.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Lacks the SDK builder's setters.
         */
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
