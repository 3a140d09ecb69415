/*
 * Reads etc/redhat-release with a regex. For any matching line it records id 'rhel', type RPM and,
 * as the version, the first run of digits and dots after the prefix.
 */
package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.utils.os.linux.OSDistribution;
import org.lorlerix.utils.os.linux.OSType;

public class RedHatReleaseParser extends AbstractOSDistributionParser {

    // ------------------ Fields -------------------- //

    public static final String RED_HAT_ID = "rhel";
    private static final String RED_HAT_VERSION_REGEX = "Red Hat Enterprise Linux.*?([\\d.]+)";

    private static final String RED_HAT_RELEASE_FILE_NAME = "redhat-release";
    private static final String RED_HAT_RELEASE_PATH = Paths.get("etc", RED_HAT_RELEASE_FILE_NAME).toString();
    private static final Collection<String> OS_FILES_PATHS = Collections.singletonList(RED_HAT_RELEASE_PATH);

    // ------------------ Methods -------------------- //

    @Override
    public OSDistribution parseAndGetOSDistribution(List<String> osDistributionLines) {

        OSDistribution osDistribution = new OSDistribution();

        for (String line : osDistributionLines) {

            Pattern p = Pattern.compile(RED_HAT_VERSION_REGEX);
            Matcher m = p.matcher(line);
            // Later matching lines overwrite earlier ones, and with no match id and type stay
            // null; '<prefix> release 8.4 (x)' yields version '8.4'.
            if (m.find()) {
                String version = m.group(1);
                osDistribution.setId(RED_HAT_ID)
                        .setType(OSType.RPM)
                        .setVersionId(version);
            }
        }

        return osDistribution;
    }

    @Override
    public Collection<String> getOSFilesPaths() {
        return OS_FILES_PATHS;
    }
}
