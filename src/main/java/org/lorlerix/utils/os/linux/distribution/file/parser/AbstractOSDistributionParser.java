/*
 * Subclasses supply their relative release-file paths and a parser for a file's lines. The search
 * tries each of these paths in the listed order against every found path, and returns the first
 * valid result. A read failure is logged at debug level and the search goes on.
 */
package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.os.linux.OSDistribution;

public abstract class AbstractOSDistributionParser implements IOSDistributionParser {

    // ------------------ Fields -------------------- //

    private static final Logger logger = LoggerFactory.getLogger(AbstractOSDistributionParser.class);

    // ------------------ Methods -------------------- //

    public abstract OSDistribution parseAndGetOSDistribution(List<String> osDistributionLines);

    @Override
    public OSDistribution searchAndParseOSDistributionFile(String[] foundPaths) {

        // Own files are tried in their listed order; a found path is one of them when it ends
        // with all the components of the relative path.
        for (String osFilePath : getOSFilesPaths()) {
            for (String foundPath : foundPaths) {
                Path path = Paths.get(foundPath);
                // Path.endsWith compares whole name elements, so "/x/etc/os-release" matches
                // "etc/os-release", but "/x/etc/my-os-release" does not.
                if (!path.endsWith(osFilePath)) {
                    continue;
                }
                try {
                    OSDistribution osDistribution = parseAndGetOSDistribution(Files.readAllLines(path));
                    // A null or invalid result moves the search on to the next matching path.
                    if (osDistribution != null && osDistribution.isValid()) {
                        return osDistribution;
                    }
                } catch (IOException e) {
                    logger.debug("Could not read '{}': {}", foundPath, e.getMessage());
                }
            }
        }
        // Null asks the caller to try the next parser.
        return null;
    }
}
