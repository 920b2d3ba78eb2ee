/*
 * Stand-in for the maker's licence library (com.elratia.common.core), which no registry serves.
 * Only the tier that EnterpriseProductLicense names.
 */
package com.elratia.common.core.license;

public enum AgentLicenseTier {
    SYSTEM_COUNT_TIER
}
