package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Static helpers around files and the analysis state kept per file.
 */
public final class FileKeys {

    private FileKeys() {
    }

    /**
     * A key under which two spellings of the same file compare equal.
     */
    public static Path keyOf(File file) {
        try {
            return file.getCanonicalFile().toPath();
        } catch (IOException e) {
            return file.getAbsoluteFile().toPath().normalize();
        }
    }
}
