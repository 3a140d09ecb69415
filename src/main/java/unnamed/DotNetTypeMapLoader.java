package unnamed;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

/**
 * Keeps the statuses of the vulnerabilities, per library sha1, that an analysis reports.
 */
@RequiredArgsConstructor
public class DotNetTypeMapLoader {
    private final AnalysisMetadata metadata;

    /**
     * Marks the vulnerability as having a vulnerable element that was not found.
     */
    public void recordVulnerability(Map<String, Map<String, Status>> statusMap, AnalysisLibVulnerability lib) {
        statusMap.computeIfAbsent(lib.getSha1(), sha1 -> new HashMap<>()).put(lib.getVulnerability(), Status.ELEMENT_NOT_FOUND);
    }
}
