/*
 * Coarse distribution families; getOSType maps an id to the first constant whose id list contains
 * it, compared in lowercase.
 */
package org.lorlerix.utils.os.linux;

import java.util.Arrays;
import java.util.List;

public enum OSType {

    DEBIAN,
    ALPINE("alpine"),
    RPM("rhel"),
    ARCHLINUX
    ;

    List<String> types;

    // ------------------ Constructor -------------------- //

    OSType(String... types) {
        this.types = Arrays.asList(types);
    }

    // ------------------ Methods -------------------- //

    public static OSType getOSType(String osTypeText) {

        osTypeText = osTypeText.toLowerCase();

        for (OSType osType : OSType.values()) {
            // DEBIAN and ARCHLINUX list no ids, so they never match; 'RHEL' lowers to 'rhel' and
            // yields RPM.
            if (osType.types.contains(osTypeText)) {
                return osType;
            }
        }
        return null;
    }
}
