/*
 * Immutable holder for a success flag, a change flag and a GlobalVulnerabilityAnalysisResult, all
 * set once by the constructor and exposed as public final fields.
 */
package unnamed;

import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class AnalysisOutcome {
    public final boolean ok;
    public final boolean changed;
    public final GlobalVulnerabilityAnalysisResult result;

    public AnalysisOutcome(boolean ok, boolean changed, GlobalVulnerabilityAnalysisResult result) {
        this.ok = ok;
        this.changed = changed;
        this.result = result;
    }
}
