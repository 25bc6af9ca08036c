// Stand-in for the ad service's request (the ad service is not served by the registries reached
// here): a request carries nothing that the stand-in banner uses; the error codes are its answers.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Ignores the id, which the real builder keeps.
         */
        public Builder addTestDevice( String device_id ) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
