package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * Keeps the statuses of the vulnerabilities, per library sha1, that an analysis reports.
 */
@RequiredArgsConstructor
public class DotNetTypeMapLoader {
    private final AnalysisMetadata metadata;

    /**
     * Reads the full type names that the .NET tool writes: for each assembly (its file name without extension),
     * its types, each as the parts of its full name.
     */
    public static Map<String, List<List<String>>> load(String jsonPath) throws IOException {
        return new Gson().fromJson(Files.readString(Paths.get(jsonPath)), new TypeToken<Map<String, List<List<String>>>>() { }.getType());
    }

    /**
     * The starting statuses: a vulnerability whose elements are in another language than the analysed one is
     * CROSS_LANGUAGE.
     */
    public void load(AnalysisVulnerabilityElements elements, Map<String, Map<String, Status>> statusMap, String language) {
        elements.getSha1ToElements().values().stream().flatMap(Collection::stream)
                .filter(lib -> lib.getLanguage() != null && !lib.getLanguage().equalsIgnoreCase(language))
                .forEach(lib -> statusMap.computeIfAbsent(lib.getSha1(), sha1 -> new HashMap<>()).put(lib.getVulnerability(), Status.CROSS_LANGUAGE));
    }

    /**
     * Marks the vulnerability as having a vulnerable element that was not found.
     */
    public void recordVulnerability(Map<String, Map<String, Status>> statusMap, AnalysisLibVulnerability lib) {
        statusMap.computeIfAbsent(lib.getSha1(), sha1 -> new HashMap<>()).put(lib.getVulnerability(), Status.ELEMENT_NOT_FOUND);
    }
}
