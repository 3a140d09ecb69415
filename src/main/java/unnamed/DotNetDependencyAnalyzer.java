/*
 * Screens .NET module dependencies against known vulnerable elements by checking whether each
 * vulnerable type or member is really declared in the module's DLLs. discoverLibraryEntries first
 * drops dependencies with no digest. When vulnerability data exists, it then finds the published
 * prioritize tool, writes a module-to-path JSON, runs the external type-dependency exporter and
 * loads the resulting type map into reportWriter. Next it scans the project directory for library
 * entries and maps each module digest to canonical DLL paths. For each matching non-whitelisted
 * vulnerability, it parses candidate assemblies to decide whether each element is unreachable.
 * workingPath, outputPath and importsPath are set in the exporter stage and read later by
 * containsTypeInDlls, so that stage must run first.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.ClearedDll;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class DotNetDependencyAnalyzer extends AbstractVulnerabilityAnalyzer
{
    private static final ViaLogger logger = ViaLogger.getInstance();
    /**
     * Narrows a module's DLL paths to those whose hash matches an element sha1, and removes paths
     * belonging to cleared DLLs.
     */
    private final FileHashFilter dllIndex;
    /**
     * Passed to DotNetDotExporter; the constructor sets it to the default mode and nothing shown
     * changes it.
     */
    private AnalyzerOption analyzerMode;
    /**
     * Maps sanitized module name to absolute file path; rebuilt on each writeSitePackagesJson call
     * and holds only files that exist.
     */
    private HashMap<String, String> sitePackages;

    /**
     * JSON written by the exporter run; read by DotNetTypeMapLoader only after export returns.
     */
    private String fullTypeNamesPath;

    /**
     * Builds the .NET report writer rooted at the logger's lorlerix path plus "out", routes its
     * errors to the logger, and initializes it before any parsing.
     */
    public DotNetDependencyAnalyzer(AnalysisContext analysisContext)
    {
        super(analysisContext);

        this.resultStore = new VulnerabilityLookup();
        Consumer<String> errorHandler = (s) -> ViaLogger.getInstance().error(s);
        dllIndex = new FileHashFilter();
        reportWriter = AnalyzerFactory.create(AnalyzerType.DotNet, viaLogger.getLorlerixPath().toString() + File.separator + "out", errorHandler);
        reportWriter.initialize();
        analyzerMode = AnalyzerOption.DEFAULT_MODE;
    }

    @Override
    protected final String stripExtension(String fileName) {
        // Drops the directory and only the last extension, e.g. "lib/Foo.Bar.dll" becomes
        // "Foo.Bar".
        return FilenameUtils.removeExtension(new File(fileName).getName());
    }

    @Override
    protected final void handleMissingFile(DependencyInfo artifact, String moduleName) {
        // Modules ending with the underscore extension skip the base class handling for missing
        // files entirely.
        if (!moduleName.endsWith(FileExtensions.UNDERSCORE_EXTENSION.value)) {
            super.handleMissingFile(artifact, moduleName);
        }
    }

    @Override
    protected final String getProgressLabel() {
        return ":";
    }

    @Override
    protected final String getFileType() {
        return "dll";
    }

    @Override
    public final boolean acceptsFile(File file) {
        // Accepts only non-empty files whose name ends with the dll or exe extension; the
        // comparison is case-sensitive.
        return isNonEmptyFile(file)
                && isAppropriateFileExtension(file.getName());
    }

    private boolean isAppropriateFileExtension(final String fileName) {
        return fileName.endsWith(FileExtensions.DLL_EXTENSION.value) || fileName.endsWith(FileExtensions.EXE_EXTENSION.value);
    }

    @Override
    protected final boolean isPathAccepted(final String sourcePath) {
        // The so and underscore checks use the lower-cased path, while the dylib check compares
        // against the path as given.
        final String fileName = sourcePath.toLowerCase();
        return !(fileName.endsWith(FileExtensions.SO_EXTENSION.value) || fileName.endsWith(FileExtensions.UNDERSCORE_EXTENSION.value) || sourcePath.endsWith(FileExtensions.DYLIB_EXTENSION.value));
    }

    @Override
    @SneakyThrows
    public final Map<LibraryEntry, Set<String>> discoverLibraryEntries(Collection<DependencyInfo> moduleDependencies, AnalysisVulnerabilityElements filteringData,
        String projectName, File projectDir, AnalysisConfig config, Map<Path, String> options
    )
    {
        logger.log("start filter Dependencies Without Sha1 ... ");
        // Dependencies with neither sha1 nor additionalSha1 are logged and removed, because
        // mapSha1ToDllPaths keys every module by one of those digests. The matches are collected
        // into a list first, so the collection is not modified while it is being streamed.
        moduleDependencies.removeAll(
                moduleDependencies.stream().filter(dependency -> dependency.getSha1() == null && dependency.getAdditionalSha1() == null).peek(
                        missingSha1Dep -> this.viaLogger.error(MessageCode.EUA010, missingSha1Dep.getArtifactId(), " missing both sha1 and additionalSha1")).collect(
                        Collectors.toList()));
        // find prioritize Tool
        if (!filteringData.getSha1ToElements().isEmpty()) {
            // The whole exporter stage runs only when some vulnerability data exists; otherwise
            // the fields it sets stay unset.
            String prioritizeFolder = "dotNet";
            String dotnetPath = "../dotNet";
            // pathFinder searches under the tools root, accepting only paths that contain both
            // "DotnetPrioritize" and "publish"; the DotnetPrioritize subfolder of the match is
            // then made canonical.
            String dotNetPrioritizeRoot = pathFinder.find(context.toolsRoot, viaLogger, AnalyzerType.DotNet.toString(), prioritizeFolder, dotnetPath, (path) ->
                    isPublishedPrioritizeTool(path)).resolve("DotnetPrioritize").toFile().getCanonicalPath();
            // workingPath is the exporter's working directory, and outputPath is the execution
            // directory containsTypeInDlls hands to parseAssembly.
            workingPath = Paths.get(dotNetPrioritizeRoot, "PrioritizeTypeDependency");
            outputPath = Paths.get(workingPath.toString(), "../PrioritizeArParser");
            reportWriter.pathConfig.setDotnetPath(dotNetPrioritizeRoot);
            ViaLogger.getInstance().log("start fill Dot Folder ... ");
            String prioritize = DotNetPathConfig.PRIORITIZE_ARG.getValue();
            // viaOutputRoot is the "out" folder beside the project directory, e.g. project
            // /a/b/proj gives /a/b/out.
            File viaOutputRoot = Paths.get(projectDir.getCanonicalPath(), "../out").toFile().getCanonicalFile();
            projectDir.mkdirs(); //create project folder
            // Both JSON paths resolve into the same out folder through a "../out" step, e.g.
            // /a/b/out/../out/imports.json.
            importsPath = Paths.get(viaOutputRoot.getCanonicalPath(), "../out" + File.separatorChar + "imports.json").toAbsolutePath().toString();
            fullTypeNamesPath = Paths.get(viaOutputRoot.getCanonicalPath(), "../out" + File.separatorChar + "fullTypeNames.json").toAbsolutePath().toString();
            String tempJsonPath = writeSitePackagesJson(moduleDependencies, viaOutputRoot);
            // This local shadows the outputPath field and is the project's parent directory,
            // passed as the exporter's output argument.
            String outputPath = projectDir.getParentFile().toPath().toString();


            // Exporter argument order: project name, site-packages JSON, output directory,
            // prioritize flag.
            String[] args = new String[] {
                    projectName, tempJsonPath, outputPath, prioritize
            };

            viaLogger.log("DotNet Type dependency analysis: executing in " + workingPath + " Args= " + String.join(" ", args));
            DotNetDotExporter dotExporter = new DotNetDotExporter(workingPath.toString(), analyzerMode, args);
            File workingDir = workingPath.toFile();
            try {
                // Exporter console output is written to a log file only when it is non-empty.
                String dotExporterOutput = dotExporter.export(workingDir);
                if(!Strings.isNullOrEmpty(dotExporterOutput)) {
                    logger.logToFile(dotExporterOutput, "dotnet_dot_exporter_output.txt");
                }
            } catch (RuntimeException e) {
                // The PE-without-managed-metadata failure gets its own error code, but every
                // RuntimeException is rethrown, so analysis stops here.
                if (e.getMessage() != null && e.getMessage().contains("ICSharpCode.Decompiler.Metadata.PEFileNotSupportedException: PE file does not contain any managed metadata")) {
                    this.viaLogger.error(MessageCode.EUA190, "", "Invalid dotnet target file: PE file does not contain any managed metadata");
                }
                throw e;
            }

            // Loaded only after export succeeds, because the exporter writes fullTypeNames.json.
            Map<String, List<List<String>>> assembliesMap = DotNetTypeMapLoader.load(fullTypeNamesPath);
            reportWriter.typeMap = assembliesMap;

            // Counts the entries now present in the project directory, i.e. the dot files the
            // exporter produced.
            this.viaLogger.log("DotNet Type dependency analysis: dots in folder " + projectDir.getCanonicalPath() + " : " + projectDir.listFiles().length);
        }

        logger.log("start get Imprecise Entries ... ");
        // Library entries are scanned whether or not the exporter stage ran.
        Map<LibraryEntry, Set<String>> libraryEntries = findEntryClasses(config, getProjectDir(), options);

        logger.log("start update NotExistingElements ... ");
        // Map tmp Map<vulnerability,dll>
        Map<AnalysisLibVulnerability, Collection<String>> vulnerabilityToDlls = new HashMap<>();
        // Map <sha1,dll>
        Map<String, Collection<String>> digestToDlls = mapSha1ToDllPaths(moduleDependencies);
        // for every vulnerability check if module sha1 is part of vulnerability sha1
        filteringData.getSha1ToElements().values().stream().flatMap(Collection::stream).collect(Collectors.toSet()).forEach(
                vulnerability ->
                {
                    // The flattened set removes vulnerabilities listed under several sha1 keys;
                    // each is looked up by its own sha1, and putIfAbsent keeps the first DLL set
                    // found.
                    Collection<String> dllPaths = digestToDlls.get(vulnerability.getSha1());
                    if (dllPaths != null && !dllPaths.isEmpty()) {
                        vulnerabilityToDlls.putIfAbsent(vulnerability, dllPaths);
                    }
                });

        // The "ClearedDlls.ClearedDlls:ClearedDlls" marker element is excluded from checking, but
        // its cleared DLLs are still gathered below because that loop walks all elements.
        vulnerabilityToDlls.forEach((vulnerability, dllPaths) ->
        {
            // remove cleared dll elements from the vulnerable elements
            Set<VulnerableElement> elements = vulnerability.getElements().stream().
                    filter(e -> !e.getElement().equals("ClearedDlls.ClearedDlls:ClearedDlls")).collect(Collectors.toSet());
            // generate set of cleared element
            HashSet<ClearedDll> clearedElement = new HashSet<>();
            for (VulnerableElement ve : vulnerability.getElements()) {
                clearedElement.addAll(ve.getClearedDlls());
            }
            // Whitelisted vulnerabilities are skipped entirely: none of their elements are
            // recorded or marked.
            if (!vulnerability.isWhitelisted()) {
                for (VulnerableElement vulnerableElement : elements) {
                    String element = vulnerableElement.getElement();
                    // remove prefix '.' if it exists
                    element = element.startsWith(".") ? element.substring(1) : element;
                    // After the optional leading dot is removed, ".Foo.Bar:Baz" gives dll
                    // "Foo.Bar" and type "Baz"; an element with no colon gives a null type.
                    String dll = element.split(":").length > 0 ? element.split(":")[0] : element;
                    String type = element.split(":").length > 1 ? element.split(":")[1] : null;

                    // DLLs whose hash equals the element's sha1 are preferred; if none match, all
                    // of the module's DLLs are inspected.
                    Collection<String> filterEntriesPaths = dllIndex.findByHash(dllPaths, vulnerableElement.getSha1());
                    Collection<String> filterVulnerabilityPaths;
                    if (!filterEntriesPaths.isEmpty()) {
                        ViaLogger.getInstance().log("Found matching dll paths by sha1 : " + filterEntriesPaths);
                        filterVulnerabilityPaths = filterEntriesPaths;
                    } else {
                        filterVulnerabilityPaths = dllPaths;
                    }
                    // If every candidate is a cleared DLL, nothing is inspected and the element is
                    // left untouched.
                    Collection<String> inspectedDLLs = dllIndex.excludeCleared(filterVulnerabilityPaths, clearedElement);

                    // Only when the element is found in none of the remaining DLLs is the
                    // vulnerability recorded and the element marked unreachable.
                    if (!inspectedDLLs.isEmpty() && !containsTypeInDlls(dll, type, inspectedDLLs)) {
                        if (!vulnerability.isWhitelisted()) {
                            resultUpdater.recordVulnerability(statusesBySha1, vulnerability);
                        }
                        markElementUnreachable(vulnerability, vulnerableElement);
                    }
                }
            }
        });
        return libraryEntries;
    }

    @SneakyThrows
    private Map<String, Collection<String>> mapSha1ToDllPaths(Collection<DependencyInfo> moduleDependencies) {
        Map<String, Collection<String>> digestToDlls = new HashMap<>();
        for (DependencyInfo module : moduleDependencies) {
            String moduleDigest = module.getSha1() != null ? module.getSha1() : module.getAdditionalSha1();
            digestToDlls.putIfAbsent(moduleDigest, new HashSet<>());
            for (String absoluteReachableDllPath : module.getDependencyModulesToPaths().values()) {
                try {
                    digestToDlls.get(moduleDigest).add(new File(absoluteReachableDllPath).getCanonicalPath());
                } catch (IOException e) {
                    viaLogger.log("Cannot find dll: " + absoluteReachableDllPath);
                    throw new AnalysisException(e.getMessage());
                }
            }
        }
        return digestToDlls;
    }

    /**
     * Parses each DLL into an AR tree and returns true at the first one that declares the type and
     * member. Exceptions are collected per path and only logged together with the final miss, so a
     * parse failure just counts as absent.
     */
    private boolean containsTypeInDlls(String typeName, String memberName, Collection<String> paths) {
        Set<Exception> errors = new HashSet<>();
        for (String path : paths) {
            try {
                File prioritizeExecutionDirectory = outputPath.toFile();
                TypeReference reference = new TypeReference(path, typeName);

                ARType arType = reportWriter.parseAssembly(reference, importsPath, prioritizeExecutionDirectory).getARFile();
                if (hasMatchingDeclaration(arType, typeName, memberName)) return true;
            } catch (Exception e) {
                errors.add(e);
            }
        }
        viaLogger.log(String.format("Couldn't find %s:%s in DLLs: %s.\nExceptions: %s", typeName, memberName, paths, errors));
        return false;
    }

    /**
     * Searches the class and method declarations of this node for one named fullTypeName. If
     * memberName is null or equals the type's simple name, the type alone matches. Otherwise a
     * method named memberName, get_memberName or set_memberName is required, e.g. member "Value"
     * matches "get_Value". A blank but non-null member never matches. On a miss, direct subtypes
     * are searched recursively, depth first.
     */
    private boolean hasMatchingDeclaration(ARType declaringType, String fullTypeName, String memberName) {
        Set<ARType> declarations = declaringType.getDeclarations().stream()
                .filter(d -> d instanceof ARClass || d instanceof ARMethod)
                .collect(Collectors.toSet());
        ARType matchingType = StringUtils.isNotBlank(fullTypeName) ? declarations.stream()
                .filter(t -> t.getName().equals(fullTypeName)).findFirst().orElse(null) : null;
        boolean isMatchingDeclaration = false;
        if(matchingType != null) {
            if(memberName != null) {
                // With no dot, lastIndexOf gives -1, so the whole name is compared, e.g. "A.B.C"
                // vs "C" or "C" vs "C".
                boolean typeNameInMethodName = StringUtils.isNotBlank(memberName) && fullTypeName.substring(fullTypeName.lastIndexOf(".")+1).equals(memberName);
                if(!typeNameInMethodName) {
                    if (!StringUtils.isBlank(memberName)) {
                        Set<String> matchingTypeMethods = matchingType.getDeclarations().stream()
                                .filter(t -> t instanceof ARMethod)
                                .map(ARType::getName)
                                .collect(Collectors.toSet());
                        isMatchingDeclaration = matchingTypeMethods.contains(memberName) ||
                                matchingTypeMethods.contains("get_" + memberName) ||
                                matchingTypeMethods.contains("set_" + memberName);
                    }
                }
                else
                    isMatchingDeclaration = true;
            }
            else
                isMatchingDeclaration = true;
        }
        if(isMatchingDeclaration) return true;
        Set<ARType> directSubtypes = declaringType.getDirectSubtypes();
        for (ARType subtype : directSubtypes)
        {
            if(hasMatchingDeclaration(subtype, fullTypeName, memberName)) return true;
        }
        return false;
    }

    @Override
    public final Map<LibraryEntry, Set<String>> findEntryClasses(AnalysisConfig config, String projectDir, Map<Path, String> reachableModulesToDigest) {
        // The third argument is whatever map the caller passes; discoverLibraryEntries passes its
        // options map.
        return new DirectoryScanner().scan(projectDir, config, reachableModulesToDigest);
    }


    @Override
    protected final AnalysisResult<GlobalVulnerabilityAnalysisResult, Boolean> analyzeEntry(AnalysisLibVulnerability vulnerability,
        int expectedFixVersion, float expectedTraceScore, String currentVersion)
    {
        // Stored results are persisted before each lookup is delegated to resultStore.
        persistResults();
        return resultStore.analyzeEntry(vulnerability, expectedFixVersion, expectedTraceScore, currentVersion);
    }

    @SneakyThrows
    private String writeSitePackagesJson(Collection<DependencyInfo> moduleDependencies, File viaOutputRoot) {
        // Writes site_packages.json into viaOutputRoot and returns its path for the exporter.
        // Entries whose file does not exist are left out, and later modules overwrite earlier ones
        // whose sanitized names match.
        String tempJsonPath = Paths.get(viaOutputRoot.getCanonicalPath(), "site_packages.json").toString();
        sitePackages = new HashMap<>();
        moduleDependencies.forEach(dep -> dep.getDependencyModulesToPaths().forEach((module, path) -> {
            File file = new File(path);
            if (file.exists()) {
                this.sitePackages.put(toSafeModuleName(module), file.getAbsolutePath());
            }
        }));
        try (FileWriter fileWriter = new FileWriter(tempJsonPath)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(this.sitePackages, fileWriter);
        }
        return tempJsonPath;
    }

    private static String toSafeModuleName(String module) {
        // Every character other than a letter, digit, dot or hyphen becomes a dot, then the last
        // extension is dropped: "My_Lib.dll" becomes "My.Lib". mapModulesToSha1s uses the same
        // form, so the two maps share keys.
        return FilenameUtils.removeExtension(module.replaceAll("[^a-zA-Z0-9.-]", "."));
    }

    private boolean isPublishedPrioritizeTool(String path) {
        // Both substrings may appear anywhere in the path, not necessarily as folder names.
        if (path.contains("DotnetPrioritize") && path.contains("publish"))
            return true;
        return false;
    }

    @Override
    protected final Set<String> collectEntryClasses(Map<LibraryEntry, Set<String>> entryClassesToSha1) {
        return entryClassesToSha1.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Override
    protected final Set<String> collectReachableSha1s(Map<LibraryEntry, Set<String>> libraryEntries, Map<Path, String> modulesToSha1, Map<String, Set<String>> result) {
        // For each entry, a module whose path ends with the entry's suffix contributes its sha1.
        // The site-packages fallback does not depend on the module, so when the suffix is a key of
        // result it fires at the first module whose path does not end with the suffix, attaching
        // all that key's sha1s. The return value is the union of non-null sha1s the entries hold
        // afterwards.
        Set<LibraryEntry> libraryEntriesLabels = libraryEntries.keySet();
        Set<String> sitePackagesDLLs = result.keySet();
        for (LibraryEntry libraryEntry : libraryEntriesLabels) {
            String libraryName = libraryEntry.pathSuffix;
            for (Map.Entry<Path, String> entry : modulesToSha1.entrySet()) {
                if (entry.getKey().toString().endsWith(libraryName)) {
                    this.attachEntry(result, libraryEntry, entry.getValue());
                    break;
                } else if (sitePackagesDLLs.contains(libraryName)) {
                    result.get(libraryName).forEach((sha1) -> {
                        this.attachEntry(result, libraryEntry, sha1);
                    });
                    break;
                }
            }
        }
        return libraryEntriesLabels.stream().map(LibraryEntry::getSha1s).flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Override
    protected final Map<String, Set<String>> mapModulesToSha1s(Collection<DependencyInfo> moduleDependencies) {
        // Maps each sanitized module name to the primary sha1 of every dependency that lists it;
        // additionalSha1 is not consulted here.
        Map<String, Set<String>> result = new HashMap<>();
        moduleDependencies.forEach (dep -> {
            dep.getDependencyModulesToPaths().forEach((module, path) -> {
                String moduleName = toSafeModuleName(module);
                result.putIfAbsent(moduleName, new HashSet<>());
                result.get(moduleName).add(dep.getSha1());
            });
        });
        return result;
    }

    /**
     * When every module path of the dependency ends with the underscore extension,
     * the given result is kept instead of the base class decision.
     */
    @Override
    protected final boolean isDependencyRelevant(AnalysisVulnerabilityElements filteringData, String appPath,
                                                 DependencyInfo moduleDependency, boolean result) {
        // The base decision is always computed; with no module paths at all it is what gets
        // returned.
        boolean relevant = super.isDependencyRelevant(filteringData, appPath, moduleDependency, result);

        boolean hasMissingDll = false;
        Collection<String> reachableDlls = moduleDependency.getDependencyModulesToPaths().values();
        if (!reachableDlls.isEmpty()) {
            hasMissingDll = reachableDlls.stream().allMatch(origin -> origin.endsWith(FileExtensions.UNDERSCORE_EXTENSION.value));
        }
        return hasMissingDll ? result : relevant;
    }

    @Override
    protected final EntryProcessor<String> createTraceFinder() {
        EntryProcessor<String> entryProcessor = super.createTraceFinder();

        // Names containing "c__DisplayClass" or ending in "d__" plus digits are cut at their last
        // dot for display, e.g. "NS.Outer.<M>d__3" shows as "NS.Outer", while the full name is
        // kept as the entry's value.
        entryProcessor.entryBuilder = (entries) -> {
            List<ClassEntry<String>> classEntries = new LinkedList<>();
            for (String entry : entries) {
                String displayName = entry.contains("c__DisplayClass") || entry.matches(".*d__[0-9]+$")
                        ? entry.substring(0, entry.lastIndexOf(".")) : entry;
                classEntries.add(new ClassEntry<>(displayName, entry));
            }
            // Cutting names can make neighbouring steps identical; collapsing them shows such
            // nested parts as a single step.
            return removeConsecutiveDuplicates(classEntries);
        };

        return entryProcessor;
    }

    @Override
    protected final String resolveStepName(ClassEntry<String> step) {
        return smartTrim(step.getName());
    }

    /**
     * Keeps the first of each run of equal names, comparing with the previous entry even if that
     * entry was dropped, so A,A,B,A yields A,B,A.
     */
    private static <T> List<ClassEntry<T>> removeConsecutiveDuplicates(List<ClassEntry<T>> entries) {
        List<ClassEntry<T>> ret = new LinkedList<>();
        ClassEntry<T> prev = null;
        for (ClassEntry<T> entry : entries) {
            if (prev == null || !prev.name.equals(entry.name)) {
                ret.add(entry);
            }
            prev = entry;
        }
        return ret;
    }
}
