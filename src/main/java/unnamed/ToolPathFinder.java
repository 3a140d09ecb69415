package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import lorlerix.analysis.utils.ViaLogger;

/**
 * Finds the folder of an external tool.
 */
public class ToolPathFinder {

    /**
     * The first folder, under root/folder (or root/fallback where that is missing), whose path is accepted.
     */
    @SneakyThrows
    public Path find(String root, ViaLogger logger, String toolName, String folder, String fallback, Predicate<String> accepted) {
        Path base = Files.isDirectory(Paths.get(root, folder)) ? Paths.get(root, folder) : Paths.get(root, fallback);
        try (Stream<Path> paths = Files.walk(base)) {
            Path found = paths.filter(path -> Files.isDirectory(path) && accepted.test(path.toString())).findFirst()
                    .orElseThrow(() -> new AnalysisException("No " + toolName + " tool under " + base));
            logger.log(toolName + " tool: " + found);
            return found;
        }
    }
}
