// Plays the host agent's part (outside code): runs the .NET analysis with a folder's DLLs as the dependencies.
package org.lorlerix.agent.example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FilenameUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.vulnerabilities.EuaResult;
import unnamed.AnalysisContext;
import unnamed.DotNetDependencyAnalyzer;

/**
 * Builds one dependency per DLL, in sorted path order, carrying its SHA-1, base name, path and a
 * single module-to-path entry, then calls prioritize with a local vulnerability server read from
 * the JSON file. Prints each dependency's statuses in key order, then the result's errors.
 */
public class DotNetExample {

    /**
     * Arguments: the application, the folder of its DLLs, the server's JSON file.
     */
    public static void main(String[] args) throws Exception {
        File[] dlls = new File(args[1]).listFiles((dir, name) -> name.endsWith(".dll"));
        Arrays.sort(dlls);
        List<DependencyInfo> dependencies = new ArrayList<>();
        for (File dll : dlls) {
            DependencyInfo dependency = new DependencyInfo();
            dependency.setSha1(new HashCalculator().calculateSHA1(dll));
            dependency.setArtifactId(FilenameUtils.getBaseName(dll.getName()));
            dependency.setSystemPath(dll.getPath());
            dependency.setDependencyModulesToPaths(Map.of(dll.getName(), dll.getAbsolutePath()));
            dependencies.add(dependency);
        }
        AnalysisContext context = new AnalysisContext();
        context.workDir = Files.createTempDirectory("eua").toString();
        context.toolsRoot = "stubs";
        EuaResult result = new DotNetDependencyAnalyzer(context).prioritize(new LocalVulnerabilityServer(Paths.get(args[2])),
                dependencies, Map.of("appPath", args[0], "viaDebug", "false"));

        for (DependencyInfo dependency : dependencies) {
            System.out.println(dependency.getArtifactId() + " (sha1 " + dependency.getSha1() + ")");
            VulnerabilityAnalysisResult analysis = dependency.getVulnerabilityAnalysisResult();
            if (analysis != null) {
                new TreeMap<>(analysis.getVulnerableElementsStatus()).forEach((vulnerability, status) ->
                        System.out.println("  " + vulnerability + " " + status + ": " + analysis.getVulnerableElements().get(vulnerability)));
            }
        }
        System.out.println("Errors by code: " + result.getErrors());
    }
}
