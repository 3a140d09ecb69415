package unnamed;

import java.nio.file.Path;
import java.util.Map;

/**
 * Prepares the analysed path; the map gives each dependency archive's path and sha1.
 */
public interface PathFilter {

    /**
     * @return the path to analyse, and whether it was decompressed
     */
    AnalysisResult<Path, Boolean> filter(Map<Path, String> spMap);

    void applyFilter(Map<Path, String> spMap);
}
