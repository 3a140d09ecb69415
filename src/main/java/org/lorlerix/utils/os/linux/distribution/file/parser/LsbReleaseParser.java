/*
 * Reads KEY=value lines of etc/lsb-release into an OSDistribution. DISTRIB_ID sets the id and,
 * through OSType, the type; DISTRIB_RELEASE sets the version; other keys are ignored.
 */
package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.lorlerix.utils.os.linux.OSDistribution;
import org.lorlerix.utils.os.linux.OSType;

public class LsbReleaseParser extends AbstractOSDistributionParser {

    // ------------------ Fields -------------------- //

    // lsb release file
    private static final String DISTRIB_ID = "DISTRIB_ID";
    private static final String DISTRIB_RELEASE = "DISTRIB_RELEASE";

    private static final String LSB_RELEASE_FILE_NAME = "lsb-release";
    private static final String LSB_RELEASE_PATH = Paths.get("etc", LSB_RELEASE_FILE_NAME).toString();
    private static final Collection<String> OS_FILES_PATHS = Collections.singletonList(LSB_RELEASE_PATH);

    // ------------------ Methods -------------------- //

    @Override
    public OSDistribution parseAndGetOSDistribution(List<String> osDistributionLines) {

        OSDistribution osDistribution = new OSDistribution();

        for (String line : osDistributionLines) {
            line = line.trim();
            String[] lineSplit = line.split("=");

            // A line with no '=', an empty value (split drops trailing empty pieces) or a value
            // that itself holds '=' gives a length other than 2 and is skipped.
            if (lineSplit.length == 2) {

                String key = lineSplit[0];
                String value = lineSplit[1];
                // Quotes are removed anywhere in the value, so DISTRIB_ID="rhel" gives id rhel and
                // type RPM.
                value = value.trim().replaceAll("\"", "");

                switch (key) {
                    case DISTRIB_ID:
                        osDistribution.setId(value);
                        osDistribution.setType(OSType.getOSType(value));
                        break;

                    case DISTRIB_RELEASE:
                        osDistribution.setVersionId(value);
                        break;
                }
            }
        }

        // A new object is returned even when no key matched, with every field null.
        return osDistribution;
    }

    @Override
    public Collection<String> getOSFilesPaths() {
        return OS_FILES_PATHS;
    }
}
