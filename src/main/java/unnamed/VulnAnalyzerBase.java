/*
 * Common base of the vulnerability analyzers: subclasses implement analyze. recordFailure reports
 * an unresolved element by passing the status map and library to the result sink, logging an
 * EUA280 message, and collecting the element under its library in failuresByVuln. elementKey
 * normalizes element strings before they are split into class and member.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public abstract class VulnAnalyzerBase {

    // === FIELDS

    protected final ViaLogger logger = ViaLogger.getInstance();
    public final Map<AnalysisLibVulnerability, List<VulnerableElement>> failuresByVuln =
            new HashMap<>();
    private DotNetTypeMapLoader resultSink;
    private Map<String, Map<String, Status>> statusMap;

    // === CONSTRUCTORS

    public VulnAnalyzerBase(Map<String, Map<String, Status>> statusMap, DotNetTypeMapLoader resultSink) {
        this.statusMap = statusMap;
        this.resultSink = resultSink;
    }

    // === METHODS

    public abstract void
    analyze(
            final String appPath,
            final AnalysisVulnerabilityElements vulnerabilities
    );

    protected final void recordFailure(
            final AnalysisLibVulnerability lib,
            final VulnerableElement elm,
            final String key
    ) {
        resultSink.recordVulnerability(statusMap, lib);
        String missingElements = String.format("Failed to resolve element %s of %s", key, lib.getVulnerability());
        logger.error(MessageCode.EUA280, lib.getEua280Format(), missingElements);

        // The list is created on a library's first failure and reused after that, so failures
        // accumulate per library in the order they are reported.
        failuresByVuln.putIfAbsent(lib, new LinkedList<>());
        failuresByVuln.get(lib).add(elm);
    }


    protected static String elementKey(final VulnerableElement elm) {
        String result = elm.getElement();
        // A single trailing colon is dropped, so "a.b.Foo:" becomes "a.b.Foo" and later takes the
        // no-member path, while "a.b.Foo:bar" stays unchanged.
        if (result.endsWith(":")) {
            result = result.substring(0, result.lastIndexOf(":"));
        }

        return result;
    }
}
