package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * Traces vulnerable elements back to an application through a usage graph of its files and its
 * dependencies' files.
 */
public abstract class TraceBase {

    private final static ViaLogger logger = ViaLogger.INSTANCE;

    protected final AnalysisContext context;
    protected final FileLocator fileLocator = new FileLocator();

    protected TraceBase(final AnalysisContext context) {
        this.context = context;
    }

    public abstract List<ClassEntry<String>> traceElement(String appPath, VulnerableElement element);

    public abstract String nodeName(ClassEntry<String> n);

    protected abstract void buildUsageGraph(Set<String> depIFiles, String mainIFile);

    /**
     * Builds the usage graph of the application's main file and the dependencies' files, then
     * traces each element: its steps are named by nodeName and keep what they stand for. A trace
     * is null where it failed and empty where nothing was reachable.
     */
    public Map<VulnerableElement, List<ClassEntry<String>>> trace(String appPath, Set<String> depFiles,
                                                                  Collection<VulnerableElement> elements) {
        buildUsageGraph(depFiles, appPath);
        Map<VulnerableElement, List<ClassEntry<String>>> traces = new LinkedHashMap<>();
        for (VulnerableElement element : elements) {
            List<ClassEntry<String>> trace = traceElement(appPath, element);
            traces.put(element, trace == null ? null : trace.stream()
                    .map(n -> new ClassEntry<>(nodeName(n), n.value))
                    .collect(Collectors.toList()));
        }
        return traces;
    }

    /**
     * Where the usage graph is written, as DOT.
     */
    protected Path outputPath() {
        return Paths.get(context.workDir, "symbols-graph.dot");
    }

    protected void logFailure(String message, Exception e) {
        logger.error(message, e);
    }
}
