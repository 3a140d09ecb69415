// Stand-in for the host agent's DependencyInfo (outside code): a dependency of the scanned project.
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

@Getter
@Setter
public class DependencyInfo {
    private String sha1;
    private String additionalSha1;
    private String fullHash;
    private String groupId;
    private String artifactId;
    private String type;
    private String scope;
    private String systemPath;
    /**
     * Each module (file name) of the dependency, with its path.
     */
    private Map<String, String> dependencyModulesToPaths = new HashMap<>();
    private Collection<DependencyInfo> children = new ArrayList<>();
    private boolean deduped;
    private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;
}
