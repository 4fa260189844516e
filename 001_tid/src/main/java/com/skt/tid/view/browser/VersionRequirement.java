/*
 * Holds a minimum version bound. A null minimum, as in ANY, means no lower limit and prints as
 * "any version"; any other minimum prints as "<version> or higher".
 */
package com.skt.tid.view.browser;

public final class VersionRequirement {
    
    public static final VersionRequirement ANY = new VersionRequirement(null);
    public final VersionNumber minVersion;

    public VersionRequirement(VersionNumber minVersion) {
        this.minVersion = minVersion;
    }

    @Override
    public String toString() {
        VersionNumber value = minVersion;
        if (value == null) {
            return "any version";
        }
        return value + " or higher";
    }
}
