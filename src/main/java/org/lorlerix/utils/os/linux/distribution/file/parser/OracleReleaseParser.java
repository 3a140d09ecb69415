/*
 * Pulls a version out of etc/oracle-release lines with a regex. Any matching line sets the fixed
 * id 'ol', type RPM and the captured version.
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

public class OracleReleaseParser extends AbstractOSDistributionParser {

    // ------------------ Fields -------------------- //

    // oracle release file
    private static final String ORACLE_ID = "ol";
    /**
     * The lazy gap stops at the first run of digits and dots after the prefix, so '<prefix> Server
     * release 7.9' captures '7.9'.
     */
    private static final String ORACLE_VERSION_REGEX = "Oracle Linux.*?([\\d.]+)";

    private static final String ORACLE_RELEASE_FILE_NAME = "oracle-release";
    private static final String ORACLE_RELEASE_PATH = Paths.get("etc", ORACLE_RELEASE_FILE_NAME).toString();
    private static final Collection<String> OS_FILES_PATHS = Collections.singletonList(ORACLE_RELEASE_PATH);

    // ------------------ Methods -------------------- //

    @Override
    public OSDistribution parseAndGetOSDistribution(List<String> osDistributionLines) {

        OSDistribution osDistribution = new OSDistribution();

        for (String line : osDistributionLines) {
            Pattern p = Pattern.compile(ORACLE_VERSION_REGEX);
            Matcher m = p.matcher(line);
            // Each matching line overwrites the fields, so the last match wins. With no match, the
            // returned object keeps a null id and type.
            if (m.find()) {
                String version = m.group(1);
                osDistribution.setId(ORACLE_ID)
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
