package lorlerix.analysis.vulnerabilities;

import lombok.AllArgsConstructor;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * A vulnerable element that none of its library's files holds.
 */
@AllArgsConstructor
public class BadElement {
    private final VulnerableElement element;
    private final String artifactId;
    private final String vulnerability;
    private final String sha1;
}
