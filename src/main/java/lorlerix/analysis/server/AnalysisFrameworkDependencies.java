package lorlerix.analysis.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.FrameworkClasses;

/**
 * The frameworks named in a framework reference file: one artifactId a line.
 */
public class AnalysisFrameworkDependencies {
    private final Set<String> frameworks = new HashSet<>();

    public void addFrameworkFile(BufferedReader reader) throws IOException {
        try (reader) {
            reader.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(frameworks::add);
        }
    }

    /**
     * The sha1s of the dependencies that are frameworks.
     */
    public FrameworkClasses getFrameworkClasses(Collection<DependencyInfo> dependencies) {
        return new FrameworkClasses(dependencies.stream().filter(dependency -> frameworks.contains(dependency.getArtifactId()))
                .map(DependencyInfo::getSha1).collect(Collectors.toSet()));
    }
}
