/*
 * Serializable holder for one license key string, which LicenseRetriever fills from JSON through
 * Gson by matching the licenseKey field name; validate rejects a key that was never set.
 */
package com.cyrenia.licensing;

import java.io.Serializable;

public class LicenseKey implements Serializable {
    private static final long serialVersionUID = 1L;
    private String licenseKey = null;

    /**
     * @return the licenseKey
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @param licenseKey the licenseKey to set
     */
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void validate() {
        // Only null fails here; an empty string passes.
        if (licenseKey == null) {
            throw new RuntimeException("licenseKey is missing");
        }
    }

    @Override
    public String toString() {
        return "LicenseKey [licenseKey=" + licenseKey + "]";
    }
}
