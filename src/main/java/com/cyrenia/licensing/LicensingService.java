/*
 * Runs as a thread body that repeatedly checks the license and publishes the result into an
 * AtomicBoolean shared with its creator. Each pass builds a LicenseRetriever from the admin
 * configuration, decodes the returned key with EnterpriseProductLicense, and counts it as valid
 * only when the license type is non-zero and the performance monitor check passes. The sleep
 * before the next pass depends on that result: 24 hours after a valid check, one minute after an
 * invalid one, so a missing license is retried quickly.
 */
package com.cyrenia.licensing;

import com.elratia.licensing.EnterpriseProductLicense;
import com.cyrenia.storm.configuration.AdminConfiguration;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingService implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(LicensingService.class);

    private final AtomicBoolean _licenseState;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffix makes the product a long.
     */
    public static final long DEFAULT_VALID_LICENSE_CHECK_INTERVAL_IN_MS = 24 * 60 * 60 * 1000L; // every 24 hours
    public static final long DEFAULT_INVALID_LICENSE_CHECK_INTERVAL_IN_MS = 1 * 60 * 1000L; // every 1 minute

    private long validLicenseCheckIntervalInMs = DEFAULT_VALID_LICENSE_CHECK_INTERVAL_IN_MS;
    private long invalidLicenseCheckIntervalInMs = DEFAULT_INVALID_LICENSE_CHECK_INTERVAL_IN_MS;

    private AdminConfiguration _adminConfig;

    /**
     * Starts at the short interval; run overwrites it after each check, and getThreadSleepTime
     * exposes the current value.
     */
    private long _threadSleepTimeInMs = invalidLicenseCheckIntervalInMs;

    public LicensingService(AtomicBoolean licenseState, AdminConfiguration adminConfig) {
        _licenseState = licenseState;
        _adminConfig = adminConfig;
    }

    protected long getThreadSleepTime() {
        return _threadSleepTimeInMs;
    }

    protected boolean checkLicense() {

        LOG.info("Using admin server: " + _adminConfig.getConnectionString());
        LicenseRetriever licenseRetriever = new LicenseRetriever(_adminConfig.getProtocol(),
                _adminConfig.getConnectionString());

        String licenseKey = licenseRetriever.getLicense();
        // A null key covers failed authorization, a failed request or failed parsing, and counts
        // as an invalid license.
        if (licenseKey != null) {

            LOG.info("Encrypted license key is: " + licenseKey);

            EnterpriseProductLicense epl = new EnterpriseProductLicense(licenseKey);

            // license type 0 marks an invalid license
            if (epl.getLicenseType() == 0) {
                return false;
            }

            LOG.info("License expiration: " + epl.getExpirationDate());
            LOG.info("License type: " + epl.getLicenseTypeString());
            if (epl.isUnlimitedSystemCount()) {
                LOG.info("Unlimited system count");
            } else {
                LOG.info("Allowed systems: " + epl.getAllowedSystemCount());
            }
            LOG.info("Data collection allowed: " + epl.isDataCollectionEnabled());
            return epl.isPerformanceMonitorValid();
        }

        return false;
    }

    @Override
    public void run() {

        LOG.info("Running licensing service");

        // Run periodic license check job
        while (!Thread.interrupted()) {

            // Only InterruptedException is caught; a runtime exception from checkLicense ends run
            // without clearing the shared state.
            try {
                LOG.info("Performing license check");

                boolean licenseState = checkLicense();

                // Published before sleeping so readers of the shared flag see the new state at
                // once.
                _licenseState.set(licenseState);

                LOG.info("Licensing state: " + licenseState);

                if (licenseState) {
                    // valid license, configure sleep time
                    _threadSleepTimeInMs = validLicenseCheckIntervalInMs;
                    LOG.info("Valid license found");
                } else {
                    // invalid license, configure sleep time
                    _threadSleepTimeInMs = invalidLicenseCheckIntervalInMs;
                    LOG.info("Valid license was not found, data will not be stored");
                }

                LOG.info("Next license check scheduled for: "
                        + new Date(System.currentTimeMillis() + _threadSleepTimeInMs));

                // An interrupt raised while checking makes this sleep throw at once, so the catch
                // below handles it.
                Thread.sleep(_threadSleepTimeInMs);
            } catch (InterruptedException e) {

                LOG.info(e.getMessage());
                LOG.debug(ExceptionUtils.getStackTrace(e));

                // defensively set licensing state to invalid (via shutdown)
                _licenseState.set(false);
                break;
            }
        }

        LOG.info("Licensing thread terminated");
    }
}
