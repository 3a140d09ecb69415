/*
 * Each start and end method stamps System.currentTimeMillis into its own field, and only the scan
 * pair is turned into a duration here, so startScan and endScan must both run before the total is
 * read.
 */
package lorlerix.analysis.utils;

import java.util.HashSet;
import java.util.Set;

import lombok.Setter;

import lorlerix.via.api.vulnerability.mapping.CVE;

/**
 * Figures about an analysis run: its times in milliseconds and the vulnerabilities that count as green shields.
 */
public class AnalysisMetadata {
    @Setter
    private String appPath;
    private long scanStart;
    private long scanEnd;
    private long elementsQueryStart;
    private long elementsQueryEnd;
    /**
     * A set, so recording the same CVE twice keeps one entry.
     */
    private final Set<CVE> greenShields = new HashSet<>();

    public void startScan() {
        scanStart = System.currentTimeMillis();
    }

    public void endScan() {
        scanEnd = System.currentTimeMillis();
    }

    public void startElementsQuery() {
        elementsQueryStart = System.currentTimeMillis();
    }

    public void endElementsQuery() {
        elementsQueryEnd = System.currentTimeMillis();
    }

    public void incrementGreenShield(CVE cve) {
        greenShields.add(cve);
    }

    public long getTotalScanSeconds() {
        // Integer division truncates, so a scan of 2999 ms gives 2 seconds.
        return (scanEnd - scanStart) / 1000;
    }
}
