/*
 * Parses an os-release file, listed under both etc and usr/lib, into an OSDistribution. ID sets
 * the id and the type, VERSION_ID the version, and PRETTY_NAME the branch. Each line is trimmed
 * and split on '=', so only lines with exactly one '=' and a non-empty value count. Quotes are
 * stripped from values, and keys must match exactly.
 */
package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.utils.os.linux.OSDistribution;
import org.lorlerix.utils.os.linux.OSType;

public class OsReleaseParser extends AbstractOSDistributionParser {

    // ------------------ Fields -------------------- //

    // os release file
    private static final String ID = "ID";
    private static final String VERSION_ID = "VERSION_ID";
    private static final String PRETTY_NAME = "PRETTY_NAME";

    private static final String ALPINE_LINUX_PREFIX = "Alpine Linux";

    private static final String OS_RELEASE_FILE_NAME = "os-release";
    private static final String OS_RELEASE_PATH1 = Paths.get("etc", OS_RELEASE_FILE_NAME).toString();
    private static final String OS_RELEASE_PATH2 = Paths.get("usr", "lib", OS_RELEASE_FILE_NAME).toString();
    private static final Collection<String> OS_FILES_PATHS = Arrays.asList(OS_RELEASE_PATH1, OS_RELEASE_PATH2);

    // ------------------ Methods -------------------- //

    @Override
    public OSDistribution parseAndGetOSDistribution(List<String> osDistributionLines) {

        OSDistribution osDistribution = new OSDistribution();

        for (String line : osDistributionLines) {
            line = line.trim();
            String[] lineSplit = line.split("=");

            if (lineSplit.length == 2) {

                String key = lineSplit[0];
                String value = lineSplit[1];
                value = value.trim().replaceAll("\"", "");

                switch (key) {
                    case ID:
                        osDistribution.setId(value);
                        // The stored id keeps its case while the type lookup lowercases it:
                        // ID=alpine gives type ALPINE, and ID=rhel gives RPM.
                        osDistribution.setType(OSType.getOSType(value));
                        break;

                    case VERSION_ID:
                        osDistribution.setVersionId(value);
                        break;

                    case PRETTY_NAME:
                        // Runs for every PRETTY_NAME line, so a pretty name without the prefix
                        // sets the branch to null.
                        osDistribution.setBranch(getOSBranch(value));
                        break;
                }
            }
        }

        return osDistribution;
    }

    @Override
    public Collection<String> getOSFilesPaths() {
        return OS_FILES_PATHS;
    }

    // ------------------ Private methods -------------------- //

    private static String getOSBranch(String prettyName) {

        if (StringUtils.isNotEmpty(prettyName) &&
                prettyName.startsWith(ALPINE_LINUX_PREFIX)) {

            String[] prettyNameSplit = prettyName.split(" ");
            int prettyNameLength = prettyNameSplit.length;
            if (prettyNameLength > 0) {
                return prettyNameSplit[prettyNameLength - 1];
            }
        }
        return null;
    }
}
