package unnamed;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Finds the file of a given kind beside a source path, such as main.i for main.c.
 */
public class FileLocator {

    public File locate(String path, SourceKind kind) throws ResolveException {
        File file = new File(FilenameUtils.removeExtension(path) + kind.extension);
        if (!file.isFile()) {
            throw new ResolveException("No " + kind + " file " + file + " for " + path);
        }
        return FileKeys.keyOf(file).toFile();
    }
}
