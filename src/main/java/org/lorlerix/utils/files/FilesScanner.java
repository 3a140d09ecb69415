package org.lorlerix.utils.files;

import java.io.File;
import java.util.Arrays;

import org.codehaus.plexus.util.DirectoryScanner;

/**
 * Lists the files under a folder that match relative include patterns.
 */
public class FilesScanner {

    /**
     * @return the absolute paths of the files under dir that match the includes, less the excludes
     */
    public String[] getDirectoryContentWithAbsolutePath(String dir, String[] includes, String[] excludes,
                                                         boolean caseSensitive, boolean followSymlinks) {
        File baseDir = new File(dir);
        if (!baseDir.isDirectory()) {
            return new String[0];
        }
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(baseDir);
        scanner.setIncludes(includes);
        scanner.setExcludes(excludes);
        scanner.setCaseSensitive(caseSensitive);
        scanner.setFollowSymlinks(followSymlinks);
        scanner.scan();
        return Arrays.stream(scanner.getIncludedFiles())
                .map(relative -> new File(baseDir, relative).getAbsolutePath())
                .toArray(String[]::new);
    }
}
