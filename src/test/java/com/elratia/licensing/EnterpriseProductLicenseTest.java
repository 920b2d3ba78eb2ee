/*
 * Checks how EnterpriseProductLicense classifies codes it cannot use. A made-up code reports the
 * invalid type, named "Invalid", and a blank code of two spaces is named "None". Neither reports
 * the performance monitor valid.
 */
package com.elratia.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class EnterpriseProductLicenseTest {

    @Test
    void aMadeUpCodeIsInvalid() {
        EnterpriseProductLicense license = new EnterpriseProductLicense("ABCD-1234-EFGH-5678");
        assertEquals(EnterpriseProductLicense.TYPE_INVALID, license.getLicenseType());
        assertEquals("Invalid", license.getLicenseTypeString());
        assertFalse(license.isPerformanceMonitorValid());
    }

    @Test
    void anEmptyCodeIsNone() {
        EnterpriseProductLicense license = new EnterpriseProductLicense("  ");
        assertEquals("None", license.getLicenseTypeString());
        assertFalse(license.isPerformanceMonitorValid());
    }
}
