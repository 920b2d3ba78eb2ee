/*
 * Decrypts a tier-key license string, classifies it as none, invalid, permanent or temporary, and
 * then answers validity, hardware-binding and tier-point queries from the decoded key. The
 * constructor that takes a code decodes it with a class-wide decoder built in the static
 * initializer. It checks the product code and the expiration window once and stores the resulting
 * type. Later queries read that stored type and the decoded key, which is null whenever the code
 * was blank or rejected. Hardware checks compare an MD5 short hash of a supplied hardware key with
 * the hash carried inside the license.
 */
package com.elratia.licensing;

import com.elratia.common.core.encryption.AESUtils;
import com.elratia.common.core.encryption.EncryptUtil;
import com.elratia.common.core.encryption.MD5;
import com.elratia.common.core.license.AgentLicenseTier;
import com.elratia.common.core.license.InvalidLicenseVersionException;
import com.elratia.common.core.license.TierKey;
import com.elratia.common.core.util.ValidationHelper;

import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseProductLicense {
    
    private static final Logger logger = LoggerFactory.getLogger(EnterpriseProductLicense.class);

    public static final long MAX_SYSTEM_SPECIFIC_TEMP_DAYS = 1095; // 3 years
    /**
     * This is 1095 days × 86,400,000 ms per day, or 94,608,000,000 ms. The product is computed in
     * long arithmetic because the day constant is a long.
     */
    public static final long MAX_SYSTEM_SPECIFIC_TEMP_MILLIS = MAX_SYSTEM_SPECIFIC_TEMP_DAYS * 24 * 60 * 60 * 1000;
    /**
     * Totals 395 days. It is subtracted from a generic temporary license's expiration to get the
     * earliest moment that license becomes active.
     */
    public static final long MAX_GENERIC_TEMP_DAYS = 180 + 215;
    public static final long MAX_GENERIC_TEMP_MILLIS = MAX_GENERIC_TEMP_DAYS * 24 * 60 * 60 * 1000;

    /**
     * The values 0 to 2 also index the name array in getLicenseTypeString, so they must stay
     * contiguous from zero.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_INVALID = 0;
    public static final int TYPE_PERMANENT = 1;
    public static final int TYPE_TEMPORARY = 2;

    private static final String APPL_VCM = "VCM";

    /**
     * A temporary license carrying this hardware hash is generic, and isValidOn accepts it on any
     * hardware.
     */
    private static final String GENERIC_HARDWARE_HASH = "0000000000";

    /**
     * Shared by every instance and set once in the static initializer. setLicenseCode uses it to
     * decrypt each tier key.
     */
    private static EncryptUtil decoder = null;

    private TierKey licenseKey = null;
    private String licenseCode = "";
    private int licenseType = TYPE_NONE;
    private int licenseKeyVersion = 0;

    public enum FEATURE {
        DATA_COLLECTION_ENABLED((byte) 0x01);

        private final byte mask;

        FEATURE(byte mask) {
            this.mask = mask;
        }
    }

    static {
        try {
            decoder = AESUtils.init("CHANGE_ME_KEY_16");
        } catch (Exception ex) {
            // Rethrowing unchecked makes class initialization fail, so no license object can be
            // created without a working decoder.
            throw new RuntimeException("Error initilizing node license.", ex);
        }
    }

    private enum LicenseKeyType {
        TIERKEY, POINTKEY;
    }

    public EnterpriseProductLicense() {
    }

    public EnterpriseProductLicense(String licenseCode) {
        setLicenseCode(licenseCode, LicenseKeyType.TIERKEY);
    }

    /**
     * Sets licenseCode, licenseKey, licenseKeyVersion and licenseType from licCode. Every path,
     * including a decoding exception, returns true, so callers learn the outcome only from
     * getLicenseType.
     */
    private boolean setLicenseCode(String licCode, LicenseKeyType licenseKeyType) {
        long now = System.currentTimeMillis();
        String licenseHash;

        if (licCode.length() > 0) {
            logger.trace("Loading license " + licCode + " as " + licenseKeyType);
        }
        try {
            ValidationHelper.checkForNull("License Code", licCode);
            // Surrounding whitespace is dropped. A code that is blank after trimming means no
            // license, not an invalid one.
            licenseCode = licCode.trim();
            if (licenseCode.length() == 0) {
                licenseType = TYPE_NONE;
                licenseKey = null;
                return true;
            }

            switch (licenseKeyType) {
                case TIERKEY:
                    licenseKey = new TierKey();
                    licenseKey.setEncryptedKey(licenseCode, decoder);
                    this.setLicenseKeyVersion(licenseKey.getLicenseKeyVersion());
                    break;
                case POINTKEY:
                    // Rejecting point keys with an exception sends them to the catch below, which
                    // marks the license invalid and clears the key.
                    throw new InvalidLicenseVersionException("Point keys are not supported");
                default:
                // Do nothing
            }

            logger.debug("Tier key details: " + licenseKey.toString());

            // Only keys whose product code is VCM are kept. Any other product marks the license
            // invalid and discards the key.
            if (!licenseKey.getProductCode().equals(APPL_VCM)) {
                logger.debug("License Application is not correct: " + licenseKey.getProductCode());
                licenseType = TYPE_INVALID;
                licenseKey = null;
            } else {
                // Normalize the expiration date to 12:00 PM of its day
                long expirationDate = adjustExpirationDate(licenseKey.getExpirationDate());

                // Invalid if expiration is less than zero.
                if (expirationDate < 0) {
                    licenseType = TYPE_INVALID;
                } else if (licenseKey.getKeyType() == 1) {  //Permanent license.
                    // Key type 1 is permanent. An expiration of zero means it never expires;
                    // otherwise it turns invalid once the noon-normalized date is before now.
                    licenseType = TYPE_PERMANENT;
                    // Expiration date of zero is no expiration date.
                    if (expirationDate > 0) {
                        Date endDate = new Date(expirationDate);
                        logger.trace("Permanent license expires: " + endDate);
                        // Expired? - don't care about anything else
                        if (endDate.getTime() < now) {
                            licenseType = TYPE_INVALID;
                            logger.trace("Permanent license is not valid after: " + endDate);
                        }
                    }
                } else {  //temporary license
                    // Every key type other than 1 is treated as temporary, and a temporary key
                    // must carry an expiration.
                    if (expirationDate == 0) {  // No expiration date means we are invalid
                        licenseType = TYPE_INVALID;
                        logger.trace("Temporary license must have an expiration date");
                    }
                    // The activation start is the expiration minus 395 days for a generic key
                    // (all-zero hash), or minus 1095 days for a system-specific one. For example,
                    // a generic key expiring at noon on some day is valid from noon 395 days
                    // earlier until that noon.
                    licenseHash = getLicenseHash();
                    Date startDate;
                    if (licenseHash.equals(GENERIC_HARDWARE_HASH)) {
                        //generic temp license
                        startDate = new Date(expirationDate - MAX_GENERIC_TEMP_MILLIS);
                    } else {
                        //system specific temp license
                        startDate = new Date(expirationDate - MAX_SYSTEM_SPECIFIC_TEMP_MILLIS);
                    }
                    Date endDate = new Date(expirationDate);
                    logger.trace("Temporary license range: " + startDate + " --> " + endDate);
                    // Expired?  Don't care about reactivate date in this case
                    if (endDate.getTime() < now) {
                        licenseType = TYPE_INVALID;
                        logger.trace("Temporary license is not valid after: " + endDate);
                        // Not active yet
                    } else if (startDate.getTime() > now) {
                        licenseType = TYPE_INVALID;
                        logger.warn("Temporary license is not valid until: " + startDate);
                    } else {
                        licenseType = TYPE_TEMPORARY;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while decoding or inspecting the key lands here and leaves an invalid
            // type with a null key.
            logger.error("Invalid license " + licCode + " - " + e.getClass() + ": " + e.getMessage());
            licenseType = TYPE_INVALID;
            licenseKey = null;
        }
        return true;
    }

    /**
     *
     * @return the unparsed license
     */
    public String getLicenseCode() {
        return licenseCode;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public String getLicenseTypeString() {
        // The value -1 is handled first because it cannot index the array. Types 0, 1 and 2 map to
        // "Invalid", "Permanent" and "Temporary".
        if (licenseType == -1) {
            return "None";
        } else {
            String[] licenseTypeStrings = {"Invalid", "Permanent", "Temporary"};
            return licenseTypeStrings[licenseType];
        }
    }

    /**
     * null if not specified
     *
     * @return date the license is no longer valid
     */
    public Date getExpirationDate() {
        if (licenseKey == null) {
            return null;
        }
        // Returns the noon-normalized date used for validation, while getExpirationEpochTime
        // returns the raw stored value.
        if (licenseKey.getExpirationDate() != 0) {
            return new Date(adjustExpirationDate(licenseKey.getExpirationDate()));
        } else {
            return null;
        }
    }

    public long getExpirationEpochTime() {
        if (licenseKey == null) {
            return 0;
        }
        // Raw, unadjusted value; zero means either no expiration or no decoded key.
        return licenseKey.getExpirationDate();
    }

    public String getLicenseHash() {
        if (licenseKey == null) {
            // With no key, the empty string can never equal the generic hash, so the generic
            // shortcut in isValidOn does not apply.
            return "";
        }
        return licenseKey.getHardwareCode();
    }

    public int getTierPoints(AgentLicenseTier tier) {
        if (licenseKey == null) {
            return 0;
        }
        return licenseKey.getPoints(tier);
    }

    public int getTierPoints(int tier) {
        if (licenseKey == null) {
            return 0;
        }
        return licenseKey.getPoints(tier);
    }

    /**
     *
     * @return true if the number of Endpoint nodes is unlimited.
     */
    public boolean isUnlimitedSystemCount() {
        if (licenseKey == null) {
            return false;
        }
        // A point count of 99999 in the system-count tier is the marker for an unlimited number of
        // endpoints.
        return licenseKey.getPoints(AgentLicenseTier.SYSTEM_COUNT_TIER) == 99999;
    }

    /**
     *
     * @return the number of Endpoints this license supports.
     */
    public int getAllowedSystemCount() {
        if (licenseKey == null) {
            return 0;
        }
        return licenseKey.getPoints(AgentLicenseTier.SYSTEM_COUNT_TIER);
    }

    /**
     * Check to see if the temp code is generic or system specific.
     *
     * @return true if the temp code given is system specific
     */
    public boolean isSystemSpecificTempCode() {
        if (licenseKey != null) {
            // Key type 2 marks a system-specific temporary code. Generic temporary codes are told
            // apart by their all-zero hardware hash instead.
            return (licenseKey.getKeyType() == 2);
        }
        return false;
    }

    /**
     * Getter for property licenseKeyVersion.
     *
     * @return Value of property licenseKeyVersion.
     */
    public int getLicenseKeyVersion() {
        return licenseKeyVersion;
    }

    /**
     * Setter for property licenseKeyVersion.
     *
     * @param licenseKeyVersion New value of property licenseKeyVersion.
     */
    public void setLicenseKeyVersion(int licenseKeyVersion) {
        this.licenseKeyVersion = licenseKeyVersion;
    }

    public boolean isDataCollectionEnabled() {
        // Always true, so the data-collection check in isPerformanceMonitorValid never rejects a
        // license.
        return true;
    }

    /**
     * Requires a non-null licenseKey. It compares the raw expiration, not the noon-adjusted one,
     * so a stored expiration of zero counts as expired for any non-negative time.
     */
    public boolean isKeyExpired(long validationTimeGMT) {
        // If we are still in the window, then the Key is not expired.
        return licenseKey.getExpirationDate() <= validationTimeGMT;
    }

    /**
     * Use the following logic for a valid license: 1. Check to see if we have a PERMANENT license in hand. 2. Check to
     * see if we have a TEMPORARY license. a. Make sure it's still valid
     *
     * @return boolean indicating if this is a valid performance monitor license.
     */
    public boolean isPerformanceMonitorValid() {
        if (licenseKey == null) {
            return false;
        }

        if (!isDataCollectionEnabled()) {
            return false;
        }

        // The type was fixed at parse time, so a temporary license is rechecked against the
        // current clock in case it has lapsed since.
        if (licenseType == TYPE_TEMPORARY) {
            return !isKeyExpired(System.currentTimeMillis());
        }

        return licenseType == TYPE_PERMANENT;
    }

    public boolean isValidPermanent(String hardwareKey) {
        // Passes a permanent license, or a temporary one whose key type marks it system-specific;
        // in both cases the hardware hash must also match.
        if (((getLicenseType() != TYPE_PERMANENT) && !((getLicenseType() == TYPE_TEMPORARY) && isSystemSpecificTempCode()))
                || !isValidOn(hardwareKey)) {
            return false;
        }
        return true;
    }

    public boolean isValidTemporary(String hardwareKey) {
        return getLicenseType() == TYPE_TEMPORARY && isValidOn(hardwareKey);
    }

    public boolean isValidOn(String hardwareKey) {
        // Checks only the hardware hash, whatever the license type, except that the generic
        // shortcut still requires a temporary type.
        return isValidOn(hardwareKey, false);
    }

    public boolean isValidAndValidOn(String hardwareKey) {
        return isValidOn(hardwareKey, true);
    }

    private boolean isValidOn(String hardwareKey, boolean checkLicenseType) {
        String licenseHash;
        String hardwareHash = null;
        // With checkLicenseType set, only permanent or temporary licenses can pass.
        if (checkLicenseType && (getLicenseType() != TYPE_PERMANENT && getLicenseType() != TYPE_TEMPORARY)) {
            return false;
        }

        licenseHash = getLicenseHash();
        try {
            // The hardware key is uppercased before hashing, and the hashes are compared ignoring
            // case, so letter case in either input does not affect the match.
            hardwareHash = MD5.shortHash(hardwareKey.toUpperCase());
        } catch (NoSuchAlgorithmException ex) {
            logger.error("The MD5 algorithm could not be found on this system.", ex);
            return false;
        }

        // If this is a generic temporary code, the hash will be all zeros.
        // We can deal with that here real fast.
        if (getLicenseType() == TYPE_TEMPORARY && licenseHash.equals(GENERIC_HARDWARE_HASH)) {
            return true;
        }

        // So actually do the check
        if (hardwareHash.equalsIgnoreCase(licenseHash)) {
            return true;
        } else {
            logger.debug("License is not valid: Incorrect hardware (" + hardwareHash + "/" + licenseHash + ")");
            return false;
        }
    }

    /**
     * Moves a positive timestamp to 12:00:00.000 of its calendar day in the default time zone, so
     * 08:30 and 23:00 on one day both become noon that day. Zero (no expiration) and negative
     * values are returned unchanged, so the callers' zero and negative checks still see them.
     */
    private long adjustExpirationDate(long expirationDate) {
        if (expirationDate > 0) {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(expirationDate);
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTimeInMillis();
        }
        return expirationDate;
    }

}
