/*
 * Static helpers that unpack jar, zip, tar and tar.gz archives with plexus unarchivers, keeping
 * only the entry names a predicate accepts. Extraction output goes to a caller-given directory,
 * and progress is logged through the shared ViaLogger, which UnarchiverLogger also writes to.
 * listClassNames builds on extract by turning every extracted file path into a dotted name. It
 * adds these names to one static set that containsClassName later queries, so the set is shared by
 * all callers for the life of the class.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.plexus.archiver.AbstractUnArchiver;
import org.codehaus.plexus.archiver.tar.TarGZipUnArchiver;
import org.codehaus.plexus.archiver.tar.TarUnArchiver;
import org.codehaus.plexus.archiver.zip.ZipUnArchiver;
import org.codehaus.plexus.components.io.fileselectors.FileInfo;
import org.codehaus.plexus.components.io.fileselectors.FileSelector;

import lorlerix.analysis.utils.ViaLogger;

public final class ArchiveUtils {
    final static ViaLogger logger = ViaLogger.getInstance();
    /**
     * Filled only by listClassNames; entries accumulate across calls and nothing here removes
     * them.
     */
    private static Set<String> classNames = new HashSet<>();

    //extract using destDir as the parent directory of extracted files
    public static Path extract(String file, Predicate<String> inclusionFilter, Path destDir) throws IOException {
        File destFile = destDir.toFile();

        AbstractUnArchiver archiver;
        // The unarchiver is picked by suffix of the whole name, so "a.tar.gz" gets the gzip tar
        // reader, "a.tar" the plain tar reader, and jar, war, zip or anything else the zip reader.
        if (file.endsWith("tar.gz")) {
            archiver = new TarGZipUnArchiver();
        } else if (file.endsWith("tar")) {
            archiver = new TarUnArchiver();
        } else {
            archiver = new ZipUnArchiver();
        }

        archiver.enableLogging(new UnarchiverLogger());
        archiver.setSourceFile(new File(file));
        // The destination is created before extraction, so a missing workDir chain does not make
        // the unarchiver fail.
        destFile.mkdirs();

        // The predicate sees each entry's archive path, e.g. "com/a/B.class", so callers filtering
        // by a set must hold names in that same form.
        FileSelector selector = (FileInfo fileInfo) -> {
            return inclusionFilter.test(fileInfo.getName());
        };
        archiver.setFileSelectors(new FileSelector[]{selector});
        archiver.setDestDirectory(destFile);

        logger.safeLogInfo(file, "extraction started: ");
        logger.safeLogInfo(destFile.toString(), "extraction destination: ");
        archiver.extract();
        logger.safeLogInfo(file, "extraction ended: ");
        // Returns the destination directory itself, not a subfolder for this archive, so several
        // extractions into one directory share it.
        return destDir;
    }

    public static boolean containsClassName(String className) {
        return classNames.contains(className);
    }

    static Predicate<String> acceptAll() {
        return (str) -> {
            return true;
        };
    }

    /**
     * Only the last extension is returned, lower-cased: "App.JAR" gives "jar" and "x.tar.gz" gives
     * "gz".
     */
    public static String getExtension(String inputFile) {
        return FilenameUtils.getExtension(inputFile).toLowerCase();
    }

    //extract inputPath into the 'unzipped' folder of parent
    static Path extractToUnzipped(String inputPath, Path parent) throws IOException {
        // The parent is resolved to its canonical path before "unzipped" is appended, so symlinked
        // or relative parents yield one stable folder.
        Path unzippedDir = Paths.get(parent.toFile().getCanonicalPath(), "unzipped");
        return extract(inputPath, acceptAll(), unzippedDir);
    }

    //extract path into parent and add the dotted names of the extracted files to the global set of classNames

    public static Path listClassNames(String path, Predicate<String> filter, Path parent) throws IOException {
        Path p = extract(path, filter, parent);
        // Walks the whole destination tree, so files already there from earlier extractions are
        // named as well as the new ones.
        try (Stream<Path> files = Files.walk(p)) {
            files.filter((entry) -> {
                return Files.isRegularFile(entry);
            }).map((entry) -> {
                URI rURI = p.toUri();
                URI eURI = entry.toUri();
                // Example: root file:/w/ and entry file:/w/com/a/B.class relativize to
                // "com/a/B.class", then "com.a.B.class", then "com.a.B"; non-class files keep
                // their dots, e.g. "META-INF.MANIFEST.MF".
                return rURI.relativize(eURI).toString().replaceAll(Character.toString('/'), Character.toString('.')).replaceAll("\\.class$", "");
            }).forEach(classNames::add);
        }
        return p;
    }

}
