/*
 * A plain holder whose public final fields keep the collections passed in as given.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * What an analysis runs on: the application, its dependencies and their vulnerable elements.
 */
public class AnalysisRequest {
    /**
     * No analysis to run.
     */
    public static final AnalysisRequest EMPTY = new AnalysisRequest(null, Collections.emptyList(), null, new AnalysisVulnerabilityElements());

    public final String appPath;
    public final Collection<DependencyInfo> dependencies;
    public final AnalysisVulnerabilityElements vulnerabilityElements;

    public AnalysisRequest(String appPath, Collection<DependencyInfo> dependencies, FrameworkClasses frameworkClasses,
                           AnalysisVulnerabilityElements vulnerabilityElements) {
        // frameworkClasses is not stored by this constructor.
        this.appPath = appPath;
        this.dependencies = dependencies;
        this.vulnerabilityElements = vulnerabilityElements;
    }
}
