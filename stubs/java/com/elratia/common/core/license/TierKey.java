/*
 * Stand-in for the maker's licence library (com.elratia.common.core), which no registry serves.
 * No licence key format is known here, so every licence code is refused and the licence check
 * stays in force; the getters return the unset values.
 */
package com.elratia.common.core.license;

import com.elratia.common.core.encryption.EncryptUtil;

public class TierKey {

    private int licenseKeyVersion;
    private String productCode;
    private long expirationDate;
    private int keyType;
    private String hardwareCode;

    public void setEncryptedKey(String licenseCode, EncryptUtil decoder) throws InvalidLicenseVersionException {
        throw new InvalidLicenseVersionException("No licence key format is known here");
    }

    public int getLicenseKeyVersion() {
        return licenseKeyVersion;
    }

    public String getProductCode() {
        return productCode;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public int getKeyType() {
        return keyType;
    }

    public String getHardwareCode() {
        return hardwareCode;
    }

    public int getPoints(AgentLicenseTier tier) {
        return 0;
    }

    public int getPoints(int tier) {
        return 0;
    }
}
