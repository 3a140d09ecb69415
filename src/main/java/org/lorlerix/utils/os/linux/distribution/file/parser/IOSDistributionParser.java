package org.lorlerix.utils.os.linux.distribution.file.parser;

import java.util.Collection;

import org.lorlerix.utils.os.linux.OSDistribution;

public interface IOSDistributionParser {

    /**
     * @param foundPaths absolute paths of the release files found under the scanned folder
     * @return the distribution read from this parser's own file, or null to ask the next parser
     */
    OSDistribution searchAndParseOSDistributionFile(String[] foundPaths);

    /**
     * @return the release files this parser reads, relative to the root folder
     */
    Collection<String> getOSFilesPaths();
}
