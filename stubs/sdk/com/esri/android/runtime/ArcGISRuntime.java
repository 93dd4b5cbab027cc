// Stand-in for the ArcGIS Runtime SDK for Android 10.x (com.esri.android.runtime), which is not served here.
package com.esri.android.runtime;

/** Keeps the client id and licence string the app sets; there is no licence logic. */
public final class ArcGISRuntime {
    private static String clientId;

    private ArcGISRuntime() {
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    public static final class License {
        private static String license;

        private License() {
        }

        public static void setLicense(String licenseString) {
            license = licenseString;
        }
    }
}
