/*
 * Finds the Linux distribution of a file system tree under a given base directory. The relative
 * release-file paths of every parser are pooled and the directory is scanned once for them. The
 * same list of found absolute paths is then handed to each parser in list order until one returns
 * a non-null result. The scanner and the parser list are static and shared by every call.
 */
package org.lorlerix.utils.os.linux;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.os.linux.distribution.file.parser.IOSDistributionParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.LsbReleaseParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.OracleReleaseParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.OsReleaseParser;
import org.lorlerix.utils.os.linux.distribution.file.parser.RedHatReleaseParser;

/**
 * Utility as API to get OS distribution info.
 */
public class OSDistributionUtils {

    // ------------------ Fields -------------------- //

    private static final Logger logger =  LoggerFactory.getLogger(OSDistributionUtils.class);
    private static final FilesScanner filesScanner = new FilesScanner();

    /**
     * The order sets precedence, because the lookup stops at the first non-null parse: os-release
     * beats lsb-release, which beats OracleReleaseParser and RedHatReleaseParser.
     */
    private static final List<IOSDistributionParser> osDistributionsParsers = Arrays.asList(
            new OsReleaseParser(),
            new LsbReleaseParser(),
            new OracleReleaseParser(),
            new RedHatReleaseParser()
    );

    // ------------------ Methods -------------------- //

    /**
     * @param directory             the base folder to scan
     * @return                      an OSDistribution object or null
     */

    public static OSDistribution getOSDistribution(String directory) {

        logger.debug("Searching for OS distribution info in '{}'", directory);

        // Gathered in parser order: etc/os-release, usr/lib/os-release, etc/lsb-release, then the
        // two remaining files. Paths.get joins the parts with the platform separator.
        List<String> allOSDistributionFilesDirs = getAllOSDistributionsFilesDirs();

        String[] osDistFileDirs = filesScanner.getDirectoryContentWithAbsolutePath(
                directory, allOSDistributionFilesDirs.toArray(new String[0]), new String[0], true, false);

        for (IOSDistributionParser osDistributionParser : osDistributionsParsers) {
            // Every parser receives the full list of found paths, not only the ones it
            // contributed.
            OSDistribution osDistribution = osDistributionParser.searchAndParseOSDistributionFile(osDistFileDirs);

            if (osDistribution != null) {
                logger.debug(osDistribution.toString());
                return osDistribution;
            }
        }

        logger.debug("OS distribution wasn't found.");
        // Reached only when every parser returned null.
        return null;
    }

    // ------------------ Private methods -------------------- //

    private static List<String> getAllOSDistributionsFilesDirs() {

        List<String> osDistributionsFilesDirs = new LinkedList<>();

        for (IOSDistributionParser osDistributionParser : osDistributionsParsers) {
            osDistributionsFilesDirs.addAll(osDistributionParser.getOSFilesPaths());
        }
        return osDistributionsFilesDirs;
    }
}
