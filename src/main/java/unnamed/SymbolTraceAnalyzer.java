/*
 * Traces how application code reaches a vulnerable C symbol through a usage graph built from
 * preprocessed C files. buildUsageGraph must run before traceElement: it parses the main and
 * dependency files into usageGraph and writes the graph as DOT to outputPath. traceElement then
 * parses the main file again to learn which units belong to the application. It finds the graph
 * nodes for the element's method symbol and turns the units ReachableUnits returns into entries
 * marked application or extension. Both methods log failures instead of throwing them, and
 * traceElement then returns null.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.nio.dot.DOTExporter;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.analysis.c.symbols.CCodeParser;
import org.lorlerix.analysis.c.symbols.CCodeUnit;
import org.lorlerix.analysis.c.symbols.CSymbolsUsageGraph;
import org.lorlerix.analysis.c.symbols.CSymbolsUsageGraphBuilder;
import org.lorlerix.analysis.c.symbols.Symbol;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class SymbolTraceAnalyzer extends TraceBase {

    // === FIELDS

    private final static ViaLogger logger = ViaLogger.INSTANCE;

    private final CCodeParser parser = new SymbolCodeParser();
    /**
     * Set only by buildUsageGraph and null until then, so an earlier traceElement fails into its
     * catch and returns null.
     */
    private CSymbolsUsageGraph usageGraph;

    // == CONSTRUCTORS

    public SymbolTraceAnalyzer(final AnalysisContext context) {
        super(context);
    }

    // === METHODS

    @Override
    public final List<ClassEntry<String>> traceElement(String appPath, VulnerableElement element) {
        try {
            final File mainFile = resolveIFile(appPath);
            // The main file's direct children are the application units; any reached unit outside
            // this set is labelled as extension.
            final Set<CCodeUnit> appUnits = parser.parse(mainFile).getChildren();

            // get the vulnerable elements' nodes
            String vulnerableElementName = element.getMethod();
            Set<CCodeUnit> vulnerableNodes;

            vulnerableNodes = usageGraph.getVertices(new Symbol(vulnerableElementName));

            // Both checks only log. An empty set then throws NoSuchElementException at next(),
            // which ends in the catch with null. With several matches, the first in iteration
            // order is used.
            if (vulnerableNodes.isEmpty()) {
                logger.error("Can't find the vulnerable element's node " + element);
            }

            if (vulnerableNodes.size() > 1) {
                logger.error("Multiple matching vulnerable nodes for element " + element);
            }
            final CCodeUnit node = vulnerableNodes.iterator().next();

            final List<CCodeUnit> paths = new ReachableUnits<>(usageGraph).reachableFrom(appUnits, node);
            // A null from reachableFrom is returned as null. Otherwise each unit keeps its order
            // and is mapped to its fully qualified name and a label.
            return paths == null ? null :
                    paths.stream()
                            .map(c -> {
                                String invocationType = appUnits.contains(c) ? InvocationType.APPLICATION.toString() : InvocationType.EXTENSION.toString();
                                return new ClassEntry<>(c.getFullyQualifiedName(), invocationType);
                            })
                            .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Failed calculating rough symbol-based trace for " + element
                    + " appPath: " + appPath, e);
        }

        return null;
    }

    @Override
    public final String nodeName(ClassEntry<String> n) {
        return n.getName();
    }

    @Override
    protected final void buildUsageGraph(Set<String> depIFiles, String mainIFile) {
        try {

            CSymbolsUsageGraphBuilder builder = new CSymbolsUsageGraphBuilder().setCodeParser(parser);

            // The union adds the main file alongside the dependencies, and only once if it is also
            // listed as a dependency; files that fail to resolve are skipped.
            for (String path : Sets.union(depIFiles, Collections.singleton(mainIFile))) {
                File file;
                if ((file = resolveIFile(path)) != null) {
                    builder.addPreprocessedCFile(file);
                }

            }
            usageGraph = builder.build();

            // dot-export
            DOTExporter<CCodeUnit, DefaultEdge> dotExporter = new DOTExporter<>(it -> {
                String uglyId = it.getFullyQualifiedName();
                return uglyId.replaceAll("([:()&#\\-\\./\\\\])", "_"); // prone to name-collisions ¯\_(ツ)_/¯
            });

            try (BufferedWriter writer =
                         Files.newBufferedWriter(outputPath())) {

                // An export failure is only logged; the graph already built stays in usageGraph
                // for tracing.
                dotExporter.exportGraph(usageGraph, writer);

            } catch (IOException e) {
                logger.error("Failed exporting symbols-graph", e);
            }


        } catch (Exception e) {
            logger.error("Failed building c symbols-graph.\n"
                            + "main-file: " + mainIFile + '\n'
                            + "dep-files: " + depIFiles,
                    e);
        }
    }

    /**
     * Logs and returns null when locating the preprocessed file fails; buildUsageGraph skips such
     * paths.
     */
    private File resolveIFile(String path) {
        try {
            return fileLocator.locate(path, SourceKind.PREPROCESSED);
        } catch (ResolveException ex) {
            logFailure("Failed to get i-file for " + path, ex);
        }
        return null;
    }
}
