/*
 * Test helper that writes an archive in one call. Each entry's content is its own name, so a
 * reader can check content against name.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Writes small archives whose entries hold their own names: zip for any name but ".tar" and
 * ".tar.gz", which get a tar (gzipped for ".gz").
 */
final class TestArchives {

    static Path write(Path file, String... entries) throws IOException {
        String name = file.toString();
        try (OutputStream out = Files.newOutputStream(file)) {
            // Only the file name's ending decides, so any other ending, e.g. .tgz or .jar, gets a
            // zip.
            if (name.endsWith(".tar") || name.endsWith(".tar.gz")) {
                // Closing the tar stream finishes the archive and closes the gzip and file streams
                // beneath it.
                try (TarArchiveOutputStream tar = new TarArchiveOutputStream(name.endsWith(".gz") ? new GzipCompressorOutputStream(out) : out)) {
                    for (String entry : entries) {
                        TarArchiveEntry tarEntry = new TarArchiveEntry(entry);
                        // Tar needs each entry's size before its data. Here that is the name's
                        // character count, e.g. 9 for a/b/c.txt.
                        tarEntry.setSize(entry.length());
                        tar.putArchiveEntry(tarEntry);
                        tar.write(entry.getBytes(StandardCharsets.UTF_8));
                        tar.closeArchiveEntry();
                    }
                }
            } else {
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    for (String entry : entries) {
                        // putNextEntry closes the previous entry, so no closeEntry call is needed.
                        zip.putNextEntry(new ZipEntry(entry));
                        zip.write(entry.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
        // Returns the same path so a call can be used inline.
        return file;
    }
}
