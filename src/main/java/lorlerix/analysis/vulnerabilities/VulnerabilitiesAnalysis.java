package lorlerix.analysis.vulnerabilities;

import java.io.File;
import java.util.Map;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;
import unnamed.AnalysisRequest;
import unnamed.AnalysisResult;

/**
 * An analysis of which vulnerable elements an application reaches.
 */
public interface VulnerabilitiesAnalysis {

    boolean isSupportedFile(File file);

    /**
     * The traces found, with the statuses of the vulnerabilities by library sha1.
     */
    AnalysisResult<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> analyze(AnalysisRequest request);

    /**
     * The share of the vulnerabilities looked up so far, in percent.
     */
    float currentProgress();

    /**
     * What joins the steps of a trace in the results.
     */
    String translationOption();
}
