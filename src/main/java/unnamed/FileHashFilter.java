package unnamed;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.hash.HashCalculator;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.ClearedDll;

/**
 * Filters file paths by the SHA1 hash of their contents.
 */
public final class FileHashFilter {

    /**
     * Returns the files of the given list whose SHA1 equals the given hash (ignoring case);
     * an empty list if the hash is blank.
     */
    public final List<String> findByHash(
        final Collection<String> fileList,
        final String sha1) {
        List<String> result = new LinkedList<>();
        ConcurrentHashMap<String, String> sourceMap = new ConcurrentHashMap<>();
        // Every file is hashed in parallel, even when the hash is blank. putIfAbsent keeps one
        // hash per path when a path is listed twice.
        fileList.parallelStream().forEach(file -> sourceMap.putIfAbsent(file, sha1Of(file)));
        if (StringUtils.isNotBlank(sha1)) {
            result = fileList.stream()
                    .filter(it -> sha1.equalsIgnoreCase(sourceMap.get(it)))
                    .collect(Collectors.toList());
        }
        return result;
    }

    private static String sha1Of(String path) {
        // A file that cannot be read yields an empty string instead of throwing, so one bad path
        // does not abort the whole batch.
        String result = "";
        final HashCalculator calculator = new HashCalculator();
        try {
            result = calculator.calculateSHA1(Paths.get(path).toFile());
        } catch (IOException e) {
            ViaLogger.INSTANCE.error("Failed calculating SHA1 for " + path + ".\n"
                    + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns the elements whose SHA1 matches none of the cleared DLLs.
     */
    public final Collection<String> excludeCleared(
        final Collection<String> elements,
        final Collection<ClearedDll> cleared) {
        return elements.stream()
                .filter(element -> {
                    final String sha1 = sha1Of(element);
                    // This comparison is case-sensitive, unlike findByHash. The set result drops
                    // duplicates and input order.
                    return !cleared.stream().anyMatch(dll -> dll.getSha1().equals(sha1));
                })
                .collect(Collectors.toSet());
    }
}
